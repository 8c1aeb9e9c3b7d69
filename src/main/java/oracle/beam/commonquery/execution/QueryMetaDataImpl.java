package oracle.beam.commonquery.execution;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.beam.commonquery.QueryMetaData;

/**
 * Query metadata backed by JDBC result set metadata; owns the statement and connection
 *
 */
public class QueryMetaDataImpl implements QueryMetaData {

    /**
     * Column methods delegate to rsmeta; the statement and connection it came from are kept only
     * so that close() can release them.
     */
    ResultSetMetaData rsmeta;
    Statement stmt;
    Connection conn;

    /**
     * Constructor
     * @param conn The connection
     * @param stmt The statement
     * @param rsmeta The resultset metadata
     */
    public QueryMetaDataImpl ( Connection conn, Statement stmt, ResultSetMetaData rsmeta ) {

        // Nothing is checked for null here, but close() dereferences stmt and conn directly, so
        // both must be non-null.
        this.stmt = stmt;
        this.conn = conn;
        this.rsmeta = rsmeta;
    }

    /**
     * Closes the statement and connection
     * @throws SQLException
     */
    public void close() throws SQLException {
        // Holds the first close failure; close() tries both resources before throwing.
        SQLException re = null;
        try {
            // The statement is closed before its connection.
            stmt.close();
        } catch (Throwable e) {
            if (re == null) {
                if (e instanceof SQLException) {
                    re = (SQLException)e;
                } else {
                    // Non-SQL throwables, including runtime exceptions and errors, are wrapped, so
                    // the method only ever throws SQLException.
                    re = new SQLException(e);
                }
            }
        }

        try {
            // Runs even when closing the statement failed, so the connection is never skipped.
            conn.close();
        } catch (Throwable e) {
            if (re == null) {
                // A statement failure takes precedence; a connection failure is reported only when
                // the statement closed without error.
                if (e instanceof SQLException) {
                    re = (SQLException)e;
                } else {
                    re = new SQLException(e);
                }
            }
        }
        if (re != null) {
            // Thrown only after both close attempts have run.
            throw re;
        }
    }

    /**
     * Inspect by call proprietary interface
     * @param iface
     * @param <T>
     * @return T as required
     * @throws SQLException
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap and isWrapperFor query the result set metadata, not the statement or the
        // connection.
        return rsmeta.unwrap(iface);
    }

    /**
     * Return the column count
     * @return int
     * @throws SQLException
     */
    public int getColumnCount() throws SQLException {
        return rsmeta.getColumnCount();
    }

    /**
     * Check for auto-increment column
     * @param column
     * @return boolean True is auto increment
     * @throws SQLException
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        // Column indexes are 1-based, as in JDBC, and are passed through with no range check here;
        // every column method below does the same.
        return rsmeta.isAutoIncrement(column);
    }

    /**
     * Checks if string (character) type are case sensitive
     * @param column
     * @return boolean
     * @throws SQLException
     */
    public boolean isCaseSensitive(int column) throws SQLException {
        return rsmeta.isCaseSensitive(column);
    }

    /**
     * Checks if column is searchable by WHERE clause
     * @param column
     * @return boolean
     * @throws SQLException
     */
    public boolean isSearchable(int column) throws SQLException {
        return rsmeta.isSearchable(column);
    }

    /**
     * Checks if the underlying metadata wraps the given interface
     * @param iface
     * @return boolean
     * @throws SQLException
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return rsmeta.isWrapperFor(iface);
    }

    /**
     * Checks if column is a cash value
     * @param column
     * @return boolean
     * @throws SQLException
     */
    public boolean isCurrency(int column) throws SQLException {
        return rsmeta.isCurrency(column);
    }

    /**
     * Check if column is nullable. May return columnNullableUnknown
     * @param column
     * @return int see int constants in java.sql.ResultSetMetaData
     * @throws SQLException
     */
    public int isNullable(int column) throws SQLException {
        // Returns ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown.
        return rsmeta.isNullable(column);
    }

    /**
     * Check if column can be signed
     * @param column
     * @return boolean
     * @throws SQLException
     */
    public boolean isSigned(int column) throws SQLException {
        return rsmeta.isSigned(column);
    }

    /**
     * Get max column display size
     * @param column
     * @return int
     * @throws SQLException
     */
    public int getColumnDisplaySize(int column) throws SQLException {
        return rsmeta.getColumnDisplaySize(column);
    }

    /**
     * Gets the suggested column label
     * @param column
     * @return String Suggested label
     * @throws SQLException
     */
    public String getColumnLabel(int column) throws SQLException {
        return rsmeta.getColumnLabel(column);
    }

    /**
     * Gets the column name
     * @param column
     * @return String Column name
     * @throws SQLException
     */
    public String getColumnName(int column) throws SQLException {
        return rsmeta.getColumnName(column);
    }

    /**
     * Gets the schema name
     * @param column
     * @return String Schema name
     * @throws SQLException
     */
    public String getSchemaName(int column) throws SQLException {
        return rsmeta.getSchemaName(column);
    }

    /**
     * Gets the column precision
     * @param column
     * @return int Precision
     * @throws SQLException
     */
    public int getPrecision(int column) throws SQLException {
        return rsmeta.getPrecision(column);
    }

    /**
     * Gets the column scale (decimal place)
     * @param column
     * @return int Scale
     * @throws SQLException
     */
    public int getScale(int column) throws SQLException {
        return rsmeta.getScale(column);
    }

    /**
     * Gets the table where this column is found
     * @param column
     * @return String Table name
     * @throws SQLException
     */
    public String getTableName(int column) throws SQLException {
        return rsmeta.getTableName(column);
    }

    /**
     * Gets the catalog name
     * @param column
     * @return Catalog name for the column
     * @throws SQLException
     */
    public String getCatalogName(int column) throws SQLException {
        return rsmeta.getCatalogName(column);
    }

    /**
     * Gets the JDBC type of the column
     * @param column
     * @return int JDBC Type (java.sql.Types)
     * @throws SQLException
     */
    public int getColumnType(int column) throws SQLException {
        return rsmeta.getColumnType(column);
    }

    /**
     * Gets the column type name
     * @param column
     * @return String Column type name
     * @throws SQLException
     */
    public String getColumnTypeName(int column) throws SQLException {
        return rsmeta.getColumnTypeName(column);
    }

    /**
     * Checks if column is read only
     * @param column
     * @return boolean
     * @throws SQLException
     */
    public boolean isReadOnly(int column) throws SQLException {
        return rsmeta.isReadOnly(column);
    }

    /**
     * Checks if column is writable
     * @param column
     * @return boolean
     * @throws SQLException
     */
    public boolean isWritable(int column) throws SQLException {
        return rsmeta.isWritable(column);
    }

    /**
     * Checks is the column is definitely writable
     * @param column
     * @return boolean
     * @throws SQLException
     */
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return rsmeta.isDefinitelyWritable(column);
    }

    /**
     * Gets the column Java class name
     * @param column
     * @return String The class name
     * @throws SQLException
     */
    public String getColumnClassName(int column) throws SQLException {
        return rsmeta.getColumnClassName(column);
    }

}

/*
 * Adapts the common storage engine to a Spark SQL source reached over JDBC. It supplies the type
 * tables that map between JDBC type codes, Java value classes and SQL type names, along with the
 * size limits and a Spark-specific QueryBuilder. executeQuery opens a connection and prepared
 * statement that stay open with the returned ResultSet, and values read from such results are
 * converted by convertSqlToBamValue. SQL errors are turned into specific exceptions by vendor
 * error code, with the base mapping as fallback. All tables are static, filled once when the class
 * loads, and shared by every instance.
 */
package oracle.beam.common.dse.spark;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.DataObjectNotFoundException;
import oracle.beam.common.exceptions.DuplicateIndexException;
import oracle.beam.common.exceptions.InvalidUseOfClobException;
import oracle.beam.common.exceptions.UniqueConstraintViolationException;

public class StorageEngine extends oracle.beam.common.dse.StorageEngine {
    public static final String
            c_DatabaseProductName = "Spark";
    
    // ===========================================================================
    // Logging
    // ===========================================================================

    /**
     * Logger for this class.
     */
    private static Logger s_oLogger = Logger.getLogger(StorageEngine.class.getName());

    /**
     * Returns the single static logger shared by all instances.
     */
    @Override
    protected Logger getLogger() {
        return s_oLogger;
    } // getLogger()

    /**
     * Limits reported through the getters below: 4000 for the longest string and 38 for the
     * largest numeric precision.
     */
    private static final int
            MAXIMUM_STRING_LENGTH = 4000,
            MAXIMUM_PRECISION = 38;

    private static HashMap<Integer, Class>
            s_oSqlToBamTypeTable = null;

    private static HashMap<Class, String>
            s_oBamToSqlTypeTable = null;

    /**
     * Both table getters return the shared static maps themselves, so a change made through one is
     * seen by every instance.
     */
    @Override
    protected Map<Integer, Class> getSqlToBamTypeTable() {
        return s_oSqlToBamTypeTable;
    } // getSqlToBamTypeTable()

    @Override
    protected Map<Class, String> getBamToSqlTypeTable() {
        return s_oBamToSqlTypeTable;
    } // getBamToSqlTypeTable()

    @Override
    public int getMaximumStringLength() {
        return MAXIMUM_STRING_LENGTH;
    } // getMaximumStringLength()

    @Override
    public int getMaximumPrecision() {
        return MAXIMUM_PRECISION;
    } // getMaximumPrecision()

    static {
        // Several JDBC codes collapse to one class: DECIMAL and NUMERIC give BigDecimal, and all
        // four character codes give String. FLOAT maps to Double and REAL to Float, matching the
        // fetches in convertSqlToBamValue.
        s_oSqlToBamTypeTable = new HashMap<Integer, Class>();
        s_oSqlToBamTypeTable.put(new Integer(Types.BIT), Boolean.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.INTEGER), Integer.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.BIGINT), Long.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.REAL), Float.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.FLOAT), Double.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.DECIMAL), BigDecimal.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.NUMERIC), BigDecimal.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.TIMESTAMP), Date.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.NVARCHAR), String.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.LONGNVARCHAR), String.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.VARCHAR), String.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.LONGVARCHAR), String.class);

        // The reverse map has one entry per class, so String always maps to NVARCHAR and Date to
        // DATETIME.
        s_oBamToSqlTypeTable = new HashMap<Class, String>();
        s_oBamToSqlTypeTable.put(Boolean.class, "BIT");
        s_oBamToSqlTypeTable.put(Integer.class, "INTEGER");
        s_oBamToSqlTypeTable.put(Long.class, "BIGINT");
        s_oBamToSqlTypeTable.put(Float.class, "REAL");
        s_oBamToSqlTypeTable.put(Double.class, "FLOAT");
        s_oBamToSqlTypeTable.put(BigDecimal.class, "DECIMAL");
        s_oBamToSqlTypeTable.put(Date.class, "DATETIME");
        s_oBamToSqlTypeTable.put(String.class, "NVARCHAR");
    } // static

    // ---------------------------------------------------------------------------
    // Hive to SQL Type mapping
    // ---------------------------------------------------------------------------

    private static HashMap<String, String>
            s_oHiveToSqlTypeTable = null;

     static {
        // Keys are upper-case and HashMap lookup is case-sensitive. Each name expands to a full
        // column type with fixed sizes: STRING to 256 characters, LONGSTRING to 2000, and DECIMAL
        // to precision 38 with scale 10.
        s_oHiveToSqlTypeTable = new HashMap<String, String>();
        s_oHiveToSqlTypeTable.put("STRING", "VARCHAR(256)");
        s_oHiveToSqlTypeTable.put("LONGSTRING", "VARCHAR(2000)");
        s_oHiveToSqlTypeTable.put("LONG", "BIGINT");
        s_oHiveToSqlTypeTable.put("FLOAT", "FLOAT");
        s_oHiveToSqlTypeTable.put("DECIMAL", "DECIMAL(38,10)");
        s_oHiveToSqlTypeTable.put("DATE", "TIMESTAMP");
        s_oHiveToSqlTypeTable.put("INTEGER", "INT");
    } // static

    /**
     * Exposes the name-to-SQL type table built in the static block above.
     */
    @Override
    protected Map<String, String> getFlexToSqlTypeTable() {
        return s_oHiveToSqlTypeTable;
    } // getFlexToSqlTypeTable()

    public StorageEngine(DataSource oDataSource, DatabaseMetaData oDatabaseMetaData) throws Exception {
        super(oDataSource, oDatabaseMetaData);
    } // StorageEngine(DataSource,DatabaseMetaData)

    /**
     * Creates a fresh builder bound to this engine on every call.
     */
    @Override
    public oracle.beam.common.dse.QueryBuilder getQueryBuilder() {
        return new QueryBuilder(this);
    } // getQueryBuilder()

    /**
     * Converts a native SQL column value to the corresponding BAM value.
     */
    @Override
    public Object convertSqlToBamValue(ResultSet oResultSet, int iColumnIndex) throws Exception {

        Object oResult = null;

        // The column's JDBC type code from the result set metadata decides how the value is
        // fetched.
        switch (oResultSet.getMetaData().getColumnType(iColumnIndex)) {
        case java.sql.Types.FLOAT: {
            // getDouble returns 0 for SQL NULL, which is caught later by wasNull. The == 0 test is
            // also true for -0.0, which is replaced by a new positive zero, so -0.0 is returned as
            // 0.0.
            Double oDouble = oResultSet.getDouble(iColumnIndex);
            if (oDouble.doubleValue() == 0) {
                oDouble = new Double(0);
            }
            oResult = oDouble;
        }
            break;
        case java.sql.Types.REAL: {
            // REAL gets the same zero and NULL handling, as a Float.
            Float oFloat = oResultSet.getFloat(iColumnIndex);
            if (oFloat.floatValue() == 0) {
                oFloat = new Float(0);
            }
            oResult = oFloat;
        }
            break;
        case java.sql.Types.TIMESTAMP: {
            // Timestamps become java.util.Date at millisecond precision; a null timestamp leaves
            // the result null.
            Timestamp oTimestamp = oResultSet.getTimestamp(iColumnIndex);
            if (oTimestamp != null) {
                oResult = new Date(oTimestamp.getTime());
            }
        }
            break;

        default:
            oResult = oResultSet.getObject(iColumnIndex);
        }

        // wasNull reports on the last value read, which is this column's, so this check must
        // follow the fetch directly. It turns the 0 read from a NULL FLOAT or REAL column back
        // into null.
        if (oResult != null) {
            if (oResultSet.wasNull()) {
                oResult = null;
            }
        }

        return oResult;
    } // convertSqlToBamValue()

    /**
     * On success the ResultSet is returned open, and its statement and connection are not closed
     * here, so the caller must release them.
     */
    @Override
    public ResultSet executeQuery(String in_strQuery, Object... in_oParameters) throws Exception {
        Connection oConnection = null;
        PreparedStatement oPreparedStatement = null;
        ResultSet oResultSet = null;
        try {
            oConnection = getConnection();
            oPreparedStatement = oConnection.prepareStatement(in_strQuery);
            // JDBC parameters are 1-based, so parameter i receives array element i-1; with no
            // parameters nothing is bound.
            for (int iParameterIndex = 1;
                 iParameterIndex <= in_oParameters.length; iParameterIndex++) {
                oPreparedStatement.setObject(iParameterIndex, in_oParameters[iParameterIndex -
                                             1]);
            }
            oResultSet = oPreparedStatement.executeQuery();
        } catch (Exception oException) {
            // closing resources when an exception has occured
            try {
                // Resources are closed in reverse order of creation, each in its own try, so a
                // failing close neither stops the rest nor replaces the original exception.
                if (oResultSet != null) {
                    oResultSet.close();
                } // if
            } catch (Exception oException2) {
            } // try-catch
            try {
                if (oPreparedStatement != null) {
                    oPreparedStatement.close();
                } // if
            } catch (Exception oException2) {
            } // try-catch
            try {
                if (oConnection != null) {
                    closeConnection(oConnection);
                } // if
            } catch (Exception oException2) {
            } // try-catch
            // The original exception, never a close failure, is converted and thrown.
            throw getBeamException(oException);
        } // try-catch
        return oResultSet;

    } // executeQuery(String)

    @Override
    protected BeamException convertSQLToBEAMException(SQLException in_oSQLException, String in_strTableName) {
        int iErrorCode = in_oSQLException.getErrorCode();
        BeamException oBeamException = null;
        String strTableName = in_strTableName;
        // The <unknown> substitution only feeds the messages built in this method.
        if (strTableName == null) {
            strTableName = "<unknown>";
        } // if

        switch (iErrorCode) {
        case (1430):
            // column being added already exists in table
            oBeamException =
                    new BeamException(in_oSQLException, "ColumnAlreadyExistsInTable", new Serializable[] {
                                      strTableName });
            break;
        case (1408):
            // Duplicate-index, CLOB and unique-violation exceptions carry no message arguments;
            // only the column-exists and not-found cases carry the table name.
            oBeamException = new DuplicateIndexException(in_oSQLException, new Serializable[] { });
            break;
        case (208):
            // DataObjectNotFoundException
            oBeamException =
                    new DataObjectNotFoundException(in_oSQLException, new Serializable[] { strTableName });
            break;
        case (932):
            // InvalidUseOfClobException
            oBeamException = new InvalidUseOfClobException(in_oSQLException, new Serializable[] { });
            break;
        case (10055):
        // Both 10055 and 2627 map to the same unique-constraint exception.
        case (2627):
            // Unique Constraint Violation
            oBeamException = new UniqueConstraintViolationException(in_oSQLException, new Serializable[] { });
            break;

        default:
            // Unmatched codes go to the base mapping with the caller's original table name, which
            // may still be null.
            return super.convertSQLToBEAMException(in_oSQLException, in_strTableName);
        }
        return oBeamException;

    } // convertSQLToBEAMException


} // StorageEngine

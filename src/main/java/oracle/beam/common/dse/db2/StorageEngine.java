/*
 * Supplies the DB2 details of the shared storage engine: tables that translate between JDBC type
 * codes, Java value classes and DB2 column type names, the string-length and precision limits, a
 * DB2 QueryBuilder, reading of result-set columns into Java values, and translation of DB2 error
 * codes into BEAM exceptions. The three tables are built once in the static initializer and
 * returned by the getters, so every instance shares them.
 */
package oracle.beam.common.dse.db2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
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

    public final static String c_DatabaseProductName = "DB2";

    private static Logger s_oLogger = Logger.getLogger(StorageEngine.class.getName());

    /**
     * Returned by getMaximumStringLength and getMaximumPrecision; the precision of 31 matches the
     * DECIMAL(31,10) flex mapping below.
     */
    private final static int MAXIMUM_STRING_LENGTH = 32672;
    private final static int MAXIMUM_PRECISION = 31;

    private static HashMap<Integer, Class> s_oSqlToBamTypeTable = null;
    private static HashMap<Class, String> s_oBamToSqlTypeTable = null;
    private static HashMap<String, String> s_oFlexToSqlTypeTable = null;

    static {

        // SMALLINT reads back as Boolean, matching QueryBuilder's 1/0 literals, and both VARCHAR
        // and CLOB read back as String.
        s_oSqlToBamTypeTable = new HashMap<Integer, Class>();
        s_oSqlToBamTypeTable.put(new Integer(Types.SMALLINT), Boolean.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.INTEGER), Integer.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.BIGINT), Long.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.REAL), Float.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.FLOAT), Double.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.DECIMAL), BigDecimal.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.TIMESTAMP), Date.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.VARCHAR), String.class);
        s_oSqlToBamTypeTable.put(new Integer(Types.CLOB), String.class);

        // The reverse table has no CLOB entry, so String always maps to VARCHAR.
        s_oBamToSqlTypeTable = new HashMap<Class, String>();
        s_oBamToSqlTypeTable.put(Boolean.class, "SMALLINT");
        s_oBamToSqlTypeTable.put(Integer.class, "INTEGER");
        s_oBamToSqlTypeTable.put(Long.class, "BIGINT");
        s_oBamToSqlTypeTable.put(Float.class, "REAL");
        s_oBamToSqlTypeTable.put(Double.class, "FLOAT");
        s_oBamToSqlTypeTable.put(BigDecimal.class, "DECIMAL");
        s_oBamToSqlTypeTable.put(Date.class, "TIMESTAMP");
        s_oBamToSqlTypeTable.put(String.class, "VARCHAR");

        // Maps flex type names to complete column definitions that include sizes, unlike the bare
        // names in the table above.
        s_oFlexToSqlTypeTable = new HashMap<String, String>();
        s_oFlexToSqlTypeTable.put("STRING", "NVARCHAR(256)");
        s_oFlexToSqlTypeTable.put("LONGSTRING", "NVARCHAR(500)");
        s_oFlexToSqlTypeTable.put("LONG", "BIGINT");
        s_oFlexToSqlTypeTable.put("FLOAT", "FLOAT");
        s_oFlexToSqlTypeTable.put("DECIMAL", "DECIMAL(31,10)");
        s_oFlexToSqlTypeTable.put("DATE", "TIMESTAMP");
    }

    @Override
    protected Logger getLogger() {
        return s_oLogger;
    }

    @Override
    protected Map<Integer, Class> getSqlToBamTypeTable() {
        return s_oSqlToBamTypeTable;
    }

    @Override
    protected Map<Class, String> getBamToSqlTypeTable() {
        return s_oBamToSqlTypeTable;
    }

    @Override
    protected Map<String, String> getFlexToSqlTypeTable() {
        return s_oFlexToSqlTypeTable;
    }

    @Override
    public int getMaximumStringLength() {
        return MAXIMUM_STRING_LENGTH;
    }

    @Override
    public int getMaximumPrecision() {
        return MAXIMUM_PRECISION;
    }

    public StorageEngine(DataSource oDataSource, DatabaseMetaData oDatabaseMetaData) throws Exception {
        super(oDataSource, oDatabaseMetaData);
    }

    @Override
    public oracle.beam.common.dse.QueryBuilder getQueryBuilder() {
        // Each call creates a new builder bound to this engine.
        return new QueryBuilder(this);
    }

    @Override
    public Object convertSqlToBamValue(ResultSet oResultSet, int iColumnIndex) throws Exception {
        Object oResult = null;
        switch (oResultSet.getMetaData().getColumnType(iColumnIndex)) {
            case Types.SMALLINT:
                // getBoolean returns false for SQL NULL, so this case relies on the wasNull check
                // below.
                oResult = new Boolean(oResultSet.getBoolean(iColumnIndex));
                break;
            case Types.TIMESTAMP: {
                Timestamp oTimestamp = oResultSet.getTimestamp(iColumnIndex);
                if (oTimestamp != null) {
                    // Converted by epoch milliseconds, so any sub-millisecond part of the
                    // Timestamp is not carried over.
                    oResult = new Date(oTimestamp.getTime());
                }
                break;
            }
            case Types.CLOB:
                oResult = oResultSet.getString(iColumnIndex);
                break;
            default:
                oResult = oResultSet.getObject(iColumnIndex);
        }
        // wasNull reports on the column just read, so a non-null value from a primitive getter
        // such as getBoolean becomes null when the column held SQL NULL.
        if (oResult != null) {
            if (oResultSet.wasNull()) {
                oResult = null;
            }
        }
        return oResult;
    }

    protected BeamException convertSQLToBEAMException(SQLException in_oSQLException, String in_strTableName) {
        BeamException oBeamException = null;
        // The placeholder is used only in the message arguments built here; the superclass
        // receives the original, possibly null, name.
        String strTableName = in_strTableName == null ? "<unknown>" : in_strTableName;
        // Maps the vendor error code: -803 becomes UniqueConstraintViolationException, -601 and
        // -456 both become DuplicateIndexException, -204 carries the table name, -134 and -408
        // become InvalidUseOfClobException, and -612 becomes a generic BeamException with the key
        // "ColumnAlreadyExistsInTable".
        switch (in_oSQLException.getErrorCode()) {
            case -803:
                oBeamException = new UniqueConstraintViolationException(in_oSQLException, new Serializable[0]);
                break;
            case -601:
            case -456:
                oBeamException = new DuplicateIndexException(in_oSQLException, new Serializable[0]);
                break;
            case -204:
                oBeamException = new DataObjectNotFoundException(in_oSQLException, new Serializable[]{strTableName});
                break;
            case -134:
            case -408:
                oBeamException = new InvalidUseOfClobException(in_oSQLException, new Serializable[0]);
                break;
            case -612:
                oBeamException = new BeamException(in_oSQLException, "ColumnAlreadyExistsInTable", new Serializable[]{strTableName});
                break;
            default: {
                // Codes not listed above are passed to the base engine's translation.
                oBeamException = super.convertSQLToBEAMException(in_oSQLException, in_strTableName);
            }
        }
        return oBeamException;
    }
}

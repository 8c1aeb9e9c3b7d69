package oracle.beam.common.dse.sqlserver;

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

/**
 * SQL Server storage engine class to handle all DDL and DML
 * operations
 */
public class StorageEngine extends oracle.beam.common.dse.StorageEngine
{
  /**
   * Database product name for SQL Server.
   */
  public static final String c_DatabaseProductName = "Microsoft SQL Server";

  /**
   * logger object associated with the class
   */
  private static Logger s_oLogger = Logger.getLogger(StorageEngine.class.getName());

  /***
   * The SQL Server specific limits.
   */
  private static final int MAXIMUM_STRING_LENGTH = 4000;

  /**
   * Largest DECIMAL precision SQL Server accepts, the same 38 used by DECIMAL(38,10) in the flex
   * table.
   */
  private static final int MAXIMUM_PRECISION = 38;

  /**
   * rules that defines a table defined in SQL Server to a corresponding BAMServer
   * specific data type
   */
  static private HashMap<Integer, Class> s_oSqlToBamTypeTable = null;

  /**
   * JDBC FLOAT maps to Double and REAL to Float because SQL Server FLOAT is double precision and
   * REAL is single. All four string types read back as String.
   */
  static
  {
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
  }

  /**
   * rules that defines a table defined in in BAMServer to a corresponding SQL
   * Server specific data type
   */
  static private HashMap<Class, String> s_oBamToSqlTypeTable = null;

  /**
   * Inverse of the table above, so Double→FLOAT→Double and Float→REAL→Float survive a round trip.
   */
  static
  {
    s_oBamToSqlTypeTable = new HashMap<Class, String>();
    s_oBamToSqlTypeTable.put(Boolean.class, "BIT");
    s_oBamToSqlTypeTable.put(Integer.class, "INTEGER");
    s_oBamToSqlTypeTable.put(Long.class, "BIGINT");
    s_oBamToSqlTypeTable.put(Float.class, "REAL");
    s_oBamToSqlTypeTable.put(Double.class, "FLOAT");
    s_oBamToSqlTypeTable.put(BigDecimal.class, "DECIMAL");
    s_oBamToSqlTypeTable.put(Date.class, "DATETIME");
    s_oBamToSqlTypeTable.put(String.class, "NVARCHAR");
  }

  static private HashMap<String, String> s_oFlexToSqlTypeTable = null;

  static
  {
    s_oFlexToSqlTypeTable = new HashMap<String, String>();
    s_oFlexToSqlTypeTable.put("STRING", "VARCHAR(256)");
    s_oFlexToSqlTypeTable.put("LONGSTRING", "VARCHAR(2000)");
    s_oFlexToSqlTypeTable.put("LONG", "BIGINT");
    s_oFlexToSqlTypeTable.put("FLOAT", "FLOAT");
    s_oFlexToSqlTypeTable.put("DECIMAL", "DECIMAL(38,10)");
    s_oFlexToSqlTypeTable.put("DATE", "TIMESTAMP");
  }

  /**
   * The storage engine constructor.
   * 
   * @param oDataSource DataSource object
   * @param oDatabaseMetaData Database Meta Data
   * @throws Exception
   */
  public StorageEngine(DataSource oDataSource, DatabaseMetaData oDatabaseMetaData) throws Exception
  {
    super(oDataSource, oDatabaseMetaData);
  }

  @Override
  protected Logger getLogger()
  {
    return s_oLogger;
  }

  @Override
  protected Map<Integer, Class> getSqlToBamTypeTable()
  {
    return s_oSqlToBamTypeTable;
  }

  @Override
  protected Map<Class, String> getBamToSqlTypeTable()
  {
    return s_oBamToSqlTypeTable;
  }

  @Override
  protected Map<String, String> getFlexToSqlTypeTable()
  {
    return s_oFlexToSqlTypeTable;
  }

  @Override
  public int getMaximumStringLength()
  {
    return MAXIMUM_STRING_LENGTH;
  }

  @Override
  public int getMaximumPrecision()
  {
    return MAXIMUM_PRECISION;
  }

  @Override
  public oracle.beam.common.dse.QueryBuilder getQueryBuilder()
  {
    // A new builder per call, bound to this engine so WEEK can be qualified with its user name.
    return new QueryBuilder(this);
  }

  /*
   * This method is used to convert a SQL Server value into this database's
   * value.
   */
  @Override
  public Object convertSqlToBamValue(ResultSet oResultSet, int iColumnIndex) throws Exception
  {
    Object oResult = null;

    switch (oResultSet.getMetaData().getColumnType(iColumnIndex))
    {
      case java.sql.Types.FLOAT:
        // Java treats -0.0 == 0.0 as true, so any zero, negative zero included, comes back as a
        // plain positive 0.0.
        oResult = oResultSet.getDouble(iColumnIndex); // return a convenient Java type(0.0) for the driver specific 0-lengthdouble
        Double oDouble = (Double) oResult;
        if (oDouble.doubleValue() == 0.0)
          oResult = new Double(0.0);
        break;
      case java.sql.Types.REAL:
        oResult = oResultSet.getFloat(iColumnIndex); // return a convenient Java type(0.0) for the driver specific 0-length float
        Float oFloat = (Float) oResult;
        if (oFloat.floatValue() == 0.0)
          oResult = new Float(0.0);
        break;
      /*
      * Returning TimeStamp object facilitates retrieving date with fractional
      * seconds. But BAM server cannot build date with fractional seconds. So
      * returning Date component of retrieved java.sql.Timestamp.
      * */
      case java.sql.Types.TIMESTAMP:
        // A null Timestamp leaves the result null. getTime keeps milliseconds, so only precision
        // finer than milliseconds is lost.
        Timestamp oTimestamp = oResultSet.getTimestamp(iColumnIndex);
        if (oTimestamp != null)
        {
          oResult = new java.util.Date(oTimestamp.getTime());
        }
        break;
      default:
        oResult = oResultSet.getObject(iColumnIndex);
        break;
    }

    // getDouble and getFloat return 0 for SQL NULL, so wasNull must run right after the read to
    // turn those back into null.
    if (oResult != null)
    {
      // SQL NULL columns are returned as null
      if (oResultSet.wasNull())
      {
        oResult = null;
      }
    }

    return oResult;
  }

  @Override
  protected BeamException convertSQLToBEAMException(SQLException in_oSQLException, String in_strTableName)
  {
    BeamException oBeamException = null;

    String strTableName = in_strTableName;
    // The placeholder appears only in the exceptions built here; the base class still receives the
    // original, possibly null, name.
    if (strTableName == null)
    {
      strTableName = "<unknown>";
    }

    // Vendor error codes map to specific BEAM exceptions; any unlisted code is handled by the base
    // class.
    switch (in_oSQLException.getErrorCode())
    {
      case 208:
        oBeamException = new DataObjectNotFoundException(in_oSQLException, new Serializable[] { strTableName });
        break;
      case 932:
        oBeamException = new InvalidUseOfClobException(in_oSQLException, new Serializable[0]);
        break; 
      case 1408:
        oBeamException = new DuplicateIndexException(in_oSQLException, new Serializable[0]);
        break;
      case 1430:
        oBeamException = new BeamException(in_oSQLException, "ColumnAlreadyExistsInTable", new Serializable[] { strTableName });
        break;
      case 2627:
      case 10055:
        oBeamException = new UniqueConstraintViolationException(in_oSQLException, new Serializable[0]);
        break;
      default:
        oBeamException = super.convertSQLToBEAMException(in_oSQLException, in_strTableName);
        break;
    }
    return oBeamException;
  }
}

package oracle.beam.common.dse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.logging.Log;
import oracle.beam.common.model.operations.Column;
import oracle.beam.commonquery.QueryMetaData;
import oracle.beam.commonquery.execution.QueryMetaDataImpl;
import oracle.beam.commonquery.execution.ResultSetProxy;

/**
 * The StorageEngine is an abstract class which represents a connection to a target database.  This class
 * provides an abstraction layer which is used to support multiple databases.  This class also provides
 * a number of utility functions which are used by all Beam algorithms.
 * <P>
 * A StorageEngine represents storage for a database and therefore is directly related to a {@javax.sql.DataSource}.
 * Therefore a StorageEngine can be instantiated directly from a {@javax.sql.DataSource} or it may be instantiated
 * from the utility class {@oracle.beam.common.dse.StorageEngineFactory}.  Once created, the connection metadata is
 * used to determine the type of database product it is referencing (Oracle, DB2, SQL Server or Spark) and
 * therefore the relevant StorageEngine derivative.
 * <P>
 * StorageEngine is thread-safe.
 */
public abstract class StorageEngine 
{
    /*---  CONSTANTS -----------------------------------------------------------------------------------*/
    //
    /**
     * The database identifier maximum length.  Database identifiers include column names,
     * default constraint names, indexes, parameter names and table names.
     */
    public static final int c_iMaxIdentifierLength = 30;

    // Pattern and formatter for generated column aliases
    //
    private static final String c_strAliasPattern = "__ALIAS__{0,number,#}";
    private static final MessageFormat c_oAliasFormatter = new MessageFormat(c_strAliasPattern, Locale.US);



    /*---  MEMBER STATICS ------------------------------------------------------------------------------*/

    // Beam logger
    //
    private static java.util.logging.Logger s_oLogger = 
        java.util.logging.Logger.getLogger(StorageEngine.class.getName());


    /**
     * Every log call in this class goes through this method, so the INFO and FINE checks follow
     * whichever logger a subclass returns.
     */
    protected java.util.logging.Logger getLogger() 
    { return s_oLogger; }


    /*---  MEMBER VARIABLES ----------------------------------------------------------------------------*/

    // StorageEngine lifecycle
    //
    private boolean m_bStarted          = false;
    /**
     * Reads the flag under the instance monitor, which startup and shutdown hold while they change
     * it.
     */
    public synchronized boolean isStarted()
    { return m_bStarted; }
    /**
     * In this class it is called only from startup and shutdown, which hold the instance monitor.
     */
    protected void setStarted(boolean bStarted)
    { m_bStarted = bStarted; }

    // Datasource
    //
    protected javax.sql.DataSource m_oDataSource    = null;
    protected javax.sql.DataSource getDataSource()
    { return m_oDataSource; }

    /*---  Data source meta data (ref. java.sql.DatabaseMetaData) --------------------------------------*/

    private String m_strDatabaseProductName         = null;
    /**
     * These fields are set only in the constructor, so each reads null or 0 if the constructor
     * could not read it.
     */
    public String getDatabaseProductName()
    { return m_strDatabaseProductName; }

    private String m_strDatabaseProductVersion      = null;
    public String getDatabaseProductVersion()
    { return m_strDatabaseProductVersion; }

    private int m_iDatabaseMajorVersion             = 0;
    public int getDatabaseMajorVersion()
    { return m_iDatabaseMajorVersion; }

    private int m_iDatabaseMinorVersion             = 0;
    public int getDatabaseMinorVersion()
    { return m_iDatabaseMinorVersion; }

    private String m_strDriverName                  = null;
    public String getDriverName()
    { return m_strDriverName; }

    private String m_strDriverVersion               = null;
    public String getDriverVersion()
    { return m_strDriverVersion; }

    private int m_iDriverMajorVersion               = 0;
    public int getDriverMajorVersion()
    { return m_iDriverMajorVersion; }

    private int m_iDriverMinorVersion               = 0;
    public int getDriverMinorVersion()
    { return m_iDriverMinorVersion; }

    private int m_iJDBCMajorVersion                 = 0;
    public int getJDBCMajorVersion()
    { return m_iJDBCMajorVersion; }

    private int m_iJDBCMinorVersion                 = 0;
    public int getJDBCMinorVersion()
    { return m_iJDBCMinorVersion; }

    private int m_iMaxTableNameLength               = 0;
    public int getMaxTableNameLength()
    { return m_iMaxTableNameLength; }

    private int m_iMaxColumnNameLength              = 0;
    public int getMaxColumnNameLength()
    { return m_iMaxColumnNameLength; }

    private String m_strUserName                    = null;
    public String getUserName()
    { return m_strUserName; }




    /**
     * This map supports converting from SQL into BAM client-side types.  This map is keyed on the 
     * integer values of the java.sql.Types.* members.  It is intended to map objects of type 
     * java.sql.ResultSetMetaData<code>.</code>getColumnType returned integers into BAM client-side 
     * data types.
     */
    private static HashMap<Integer, Class> s_oSqlToBamTypeTable = null;
    /**
     * Returned without copying, and the table is static, so a change through this map affects
     * every engine of every subclass. Lookups use the exact java.sql.Types constant, so DOUBLE,
     * CHAR, DATE and SMALLINT, for example, have no entry.
     */
    protected Map<Integer, Class> getSqlToBamTypeTable()
    { return s_oSqlToBamTypeTable; }



    /**
     * This map supports converting from BAM client-side types into SQL type names.
     * <P>
     * The following mappings are utilized  :
     * <ul>
     * <li>client-side <code>java.lang.Boolean</code> map to server-side <code>BIT</code></li>
     * <li>client-side <code>java.lang.Integer</code> map to server-side <code>INTEGER</code></li>
     * <li>client-side <code>java.lang.Long</code> map to server-side <code>BIGINT</code></li>
     * <li>client-side <code>java.lang.Float</code> map to server-side <code>REAL</code></li>
     * <li>client-side <code>java.lang.Double</code> map to server-side <code>FLOAT</code></li>
     * <li>client-side <code>java.math.BigDecimal</code> map to server-side <code>DECIMAL</code></li>
     * <li>client-side <code>java.util.Date</code> map to server-side <code>DATETIME</code></li>
     * <li>client-side <code>java.lang.String</code> map to server-side <code>NVARCHAR</code></li>
     * </ul>
     * </P>
     */
    private static HashMap<Class, String> s_oBamToSqlTypeTable = null;
    /**
     * Keys are compared by exact Class, so a subclass finds no entry: java.sql.Timestamp extends
     * java.util.Date but is rejected by convertBamToSQLTypeString. The Date entry reads back
     * through the SQL table only when the column is reported as java.sql.Types.TIMESTAMP.
     */
    protected Map<Class, String> getBamToSqlTypeTable()
    { return s_oBamToSqlTypeTable; }


    /**
     * This map supports converting from Flex into BAM server-side types.  This map is keyed on 
     * the Flex type names.
     * <P>
     * The following mappings are utilized  :
     * <ul>
     * <li>client-side <code>STRING</code> map to server-side <code>NVARCHAR(256)</code></li>
     * <li>client-side <code>LONGSTRING</code> map to server-side <code>NVARCHAR(2000)</code></li>
     * <li>client-side <code>LONG</code> map to server-side <code>BIGINT</code></li>
     * <li>client-side <code>FLOAT</code> map to server-side <code>FLOAT</code></li>
     * <li>client-side <code>DECIMAL</code> map to server-side <code>DECIMAL</code></li>
     * <li>client-side <code>DATE</code> map to server-side <code>DATETIME</code></li>
     * </ul>
     * </P>
     */
    private static HashMap<String, String> s_oFlexToSqlTypeTable = null;
    /**
     * Keys are upper-case and matched case-sensitively, so "string" finds nothing. There is no
     * integer or boolean entry, and a column created from "FLOAT" reads back as java.lang.Double
     * through the SQL table.
     */
    protected Map<String, String> getFlexToSqlTypeTable()
    { return s_oFlexToSqlTypeTable; }



    /**
     * Transaction isolation level applied to connections obtained by this storage engine.
     * <P>
     * The default value for this property is <code>java.sql.TRANSACTION_READ_COMMITTED</code>
     * but it may be overriden in subclasses - therefore this property should always be referenced
     * internally via this method.
     * </P>
     */
    protected int getTransactionIsolation()
    { return java.sql.Connection.TRANSACTION_READ_COMMITTED; }

    /**
     * This property is provided to support greatest common denominator implementations of
     * databases where the maximum string length will never be reached.
     * <P>The default value for this property is 8000.</P>
     */
    public int getMaximumStringLength() 
    { return s_MAXIMUM_STRING_LENGTH; }
    private static final int s_MAXIMUM_STRING_LENGTH = 8000;


    /**
     * The precision of the created column is the total number of digits to be stored to the right
     * and left of the comma.
     * <p>Any value beyond 38 is not supported.</p>
     */
    public int getMaximumPrecision()
    { return s_iMaximumPrecision; }
    /**
     * Upper bound for DECIMAL precision: DECIMAL(38,0) holds whole numbers of up to 38 digits.
     */
    private static final int s_iMaximumPrecision = 38;


    /**
     * This method returns the default precision, which is the maximum precision.
     */
    public int getDefaultPrecision()   
    { return getMaximumPrecision(); }
    private static final int m_iDefaultPrecision = 18;

    /**
     * This method returns the default scale.
     */
    public int getDefaultScale()       
    { return m_iDefaultScale; }
    /**
     * A scale of 0 means no digits to the right of the decimal point.
     */
    private static final int m_iDefaultScale = 0;


    /**
     * This is the bind indicator used in SQL statements.
     */
    private static final String s_BindIndicator = "?";
    /**
     * The index is ignored here, so every position gets "?". An overriding subclass can return
     * position-dependent markers.
     */
    public String getBindIndicator(int iIndex)
    { return s_BindIndicator; }


    /**
     * This is the bind pattern used in SQL statements to identify parameter markers.
     */
    private static final Pattern s_BindPattern = Pattern.compile("(\\" + s_BindIndicator + ")+");
    /**
     * The trailing + makes one match span a run of markers, so "??" is a single match, not two.
     * Only the first character of the indicator is escaped.
     */
    public Pattern getBindPattern()
    { return s_BindPattern; }


    /**
     * Returns the parameter index for the current parameter marker.
     * <P>
     * The base implementation returns the default index unchanged; subclasses may
     * override it to derive the index from the matched marker.
     * </P>
     * @param iDefaultIndex This is the derived default index of ? - ordinal base
     * @param oMatcher The pattern matcher used to identify the parameter marker pattern
     * @return Returns the default index
     */
    public int getParmIndex(int iDefaultIndex, Matcher oMatcher)
    {
      // The matcher is not consulted here; the caller's count is used as the index.
      return iDefaultIndex;
    }


    /**
     * A thread-local map of values accessible only to the current thread.
     */
    private ThreadLocal<Map<String, Object>> oThreadLocal = new ThreadLocal<Map<String, Object>>();
    /**
     * Returns null on any thread that has not called setThreadLocal on this engine, or after
     * clearThreadLocal. The ThreadLocal belongs to each instance, so two engines keep separate
     * maps on one thread.
     */
    protected Map<String, Object> getThreadLocal()
    { return oThreadLocal.get(); }
    /**
     * The map is stored by reference.
     */
    public void setThreadLocal(Map<String, Object> oMap)
    { oThreadLocal.set(oMap); }
    /**
     * A pooled thread keeps its value until it is removed, so callers that set a map should clear
     * it when their work ends.
     */
    public void clearThreadLocal()
    { oThreadLocal.remove(); }




    // 
    // static initializer - builds lookup tables
    //
    static
    {    
        // map SQL types (by const.) to Java types
        // collection is located in {@link java.sql.Types}
        //
        s_oSqlToBamTypeTable = new HashMap<Integer, Class>();

        // BAM {@link java.lang.Boolean} data type is represented in SQLServer by a BIT data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.BIT), java.lang.Boolean.class);

        // BAM {@link java.lang.Integer} data type is represented in SQLServer by an INT data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.INTEGER), java.lang.Integer.class);

        // BAM {@link java.lang.Long} data type is represented in SQLServer by a BIGINT data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.BIGINT), java.lang.Long.class);
        
        // BAM {@link java.lang.Float} data type is represented in SQLServer by a REAL data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.REAL), java.lang.Float.class);

        // BAM {@link java.lang.Double} data type is represented in SQLServer by a FLOAT data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.FLOAT), java.lang.Double.class);

        // BAM {@link java.math.BigDecimal} data type is represented in SQLServer by a DECIMAL data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.DECIMAL), java.math.BigDecimal.class);
        // NUMERIC and DECIMAL both read as BigDecimal, but BigDecimal is written only as DECIMAL.
        // In the same way, the four string types below all read back as String, which is written
        // only as NVARCHAR.
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.NUMERIC), java.math.BigDecimal.class);

        // BAM {@link java.util.Date} data type is represented in SQLServer by a DATETIME data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.TIMESTAMP), java.util.Date.class);


        // BAM {@link java.lang.String} data type is represented in SQLServer by a NVARCHAR data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.NVARCHAR), java.lang.String.class);

        // BAM {@link java.lang.String} data type is represented by a LONGNVARCHAR data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.LONGNVARCHAR), java.lang.String.class);
        
        // BAM {@link java.lang.String} data type is represented in SQLServer by a VARCHAR data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.VARCHAR), java.lang.String.class);

        // BAM {@link java.lang.String} data type is represented in SQLServer by a LONGVARCHAR data type
        //
        s_oSqlToBamTypeTable.put(new Integer(java.sql.Types.LONGVARCHAR), java.lang.String.class);
        

        // map Java types to SQL type names
        //
        s_oBamToSqlTypeTable = new HashMap<Class, String>();

        // BAM {@link java.lang.Boolean} data type is represented in SQLServer by a BIT data type
        //
        s_oBamToSqlTypeTable.put(java.lang.Boolean.class, "BIT");

        // BAM {@link java.lang.Integer} data type is represented in SQLServer by an INT data type
        //
        s_oBamToSqlTypeTable.put(java.lang.Integer.class, "INTEGER");

        // BAM {@link java.lang.Long} data type is represented in SQLServer by a BIGINT data type
        //
        s_oBamToSqlTypeTable.put(java.lang.Long.class, "BIGINT");
        
        // BAM {@link java.lang.Float} data type is represented in SQLServer by a REAL data type
        //
        s_oBamToSqlTypeTable.put(java.lang.Float.class, "REAL");

        // BAM {@link java.lang.Double} data type is represented in SQLServer by a FLOAT data type
        //
        s_oBamToSqlTypeTable.put(java.lang.Double.class, "FLOAT");

        // BAM {@link java.math.BigDecimal} data type is represented in SQLServer by a DECIMAL data type
        //
        s_oBamToSqlTypeTable.put(java.math.BigDecimal.class, "DECIMAL");

        // BAM {@link java.util.Date} data type is represented in SQLServer by a DATETIME data type
        //
        s_oBamToSqlTypeTable.put(java.util.Date.class, "DATETIME");


        // BAM {@link java.lang.String} data type is represented in SQLServer by a NVARCHAR data type
        //
        s_oBamToSqlTypeTable.put(java.lang.String.class, "NVARCHAR");

        // map Flex type names to SQL type names
        //
        s_oFlexToSqlTypeTable = new HashMap<String, String>();

        // BAM {@link java.lang.String} data type is represented in SQLServer by a NVARCHAR(256) data type
        //
        s_oFlexToSqlTypeTable.put("STRING", "NVARCHAR(256)");

        // BAM {@link java.lang.String} data type is represented in SQLServer by a NVARCHAR(2000) data type
        //
        s_oFlexToSqlTypeTable.put("LONGSTRING", "NVARCHAR(2000)");

        // BAM {@link java.lang.Long} data type is represented in SQLServer by a BIGINT data type
        //
        s_oFlexToSqlTypeTable.put("LONG", "BIGINT");
        
        // BAM {@link java.lang.Float} data type is represented in SQLServer by a FLOAT data type
        //
        s_oFlexToSqlTypeTable.put("FLOAT", "FLOAT");

        // BAM {@link java.math.BigDecimal} data type is represented in SQLServer by a DECIMAL data type
        //
        s_oFlexToSqlTypeTable.put("DECIMAL", "DECIMAL");

        // BAM {@link java.util.Date} data type is represented in SQLServer by a DATETIME data type
        //
        s_oFlexToSqlTypeTable.put("DATE", "DATETIME");
    }



    /*---  MEMBER METHODS ------------------------------------------------------------------------------*/

    /**
     * Constructor 
     */
    public StorageEngine(javax.sql.DataSource in_oDataSource, java.sql.DatabaseMetaData in_oDatabaseMetaData)
        throws Exception
    {
        // Every metadata value is copied here because the factory closes the connection that
        // supplied in_oDatabaseMetaData as soon as construction returns. The metadata object
        // itself must not be kept.
        try
        {
            // store data source
            //
            m_oDataSource = in_oDataSource;

            // The data source is stored before any metadata is read, so it survives a failure
            // below. The getters run in this order, and if one throws, it and every field after it
            // keep their null or 0 default while the engine is still constructed.
            m_strDatabaseProductName         = in_oDatabaseMetaData.getDatabaseProductName();
            m_strDatabaseProductVersion      = in_oDatabaseMetaData.getDatabaseProductVersion();
            m_iDatabaseMajorVersion          = in_oDatabaseMetaData.getDatabaseMajorVersion();
            m_iDatabaseMinorVersion          = in_oDatabaseMetaData.getDatabaseMinorVersion();
            m_strDriverName                  = in_oDatabaseMetaData.getDriverName();
            m_strDriverVersion               = in_oDatabaseMetaData.getDriverVersion();
            m_iDriverMajorVersion            = in_oDatabaseMetaData.getDriverMajorVersion();
            m_iDriverMinorVersion            = in_oDatabaseMetaData.getDriverMinorVersion();
            m_iJDBCMajorVersion              = in_oDatabaseMetaData.getJDBCMajorVersion();
            m_iJDBCMinorVersion              = in_oDatabaseMetaData.getJDBCMinorVersion();
            m_iMaxTableNameLength            = in_oDatabaseMetaData.getMaxTableNameLength();
            m_iMaxColumnNameLength           = in_oDatabaseMetaData.getMaxColumnNameLength();
            m_strUserName                    = in_oDatabaseMetaData.getUserName();
        }
        catch (Exception ex)
        {
            if (getLogger().isLoggable(java.util.logging.Level.INFO))
            getLogger().log(java.util.logging.Level.INFO, 
                            Log.tid() + Log.formatException(ex));
        }        
    }


    public String getDatabaseDescription()
    {
      // Indices 0 to 7 must line up with {0} to {7} in the format below.
      Object[]       oSubstitutions  = new Object[8];
      oSubstitutions[0] = getDatabaseProductName();
      oSubstitutions[1] = new Integer(getDatabaseMajorVersion());
      oSubstitutions[2] = new Integer(getDatabaseMinorVersion());
      oSubstitutions[3] = getDriverName();
      oSubstitutions[4] = new Integer(getDriverMajorVersion());
      oSubstitutions[5] = new Integer(getDriverMinorVersion());
      oSubstitutions[6] = new Integer(getJDBCMajorVersion());
      oSubstitutions[7] = new Integer(getJDBCMinorVersion());

      // The # pattern prints no grouping separator, so version 1000 prints as 1000, not 1,000. For
      // example, product P 19.3, driver D 23.4 and JDBC 4.2 give "P version 19.3 (JDBC Driver D
      // version 23.4 supporting JDBC version 4.2)", and a null name prints as "null".
      String      strFormat   = "{0} version {1,number,#}.{2,number,#} (JDBC Driver {3} version {4,number,#}.{5,number,#} supporting JDBC version {6,number,#}.{7,number,#})";

      return MessageFormat.format(strFormat, oSubstitutions);
    }


  /**
   * Marks the storage engine started.
   */
  public synchronized boolean startup() throws Exception
  {
    // A second call leaves the state unchanged and still returns true; this base version always
    // returns true.
    if (!isStarted())
    {
      // Go ahead and mark StorageEngine started
      setStarted(true);
    }

    return isStarted();
  }


  /**
   * Marks the storage engine stopped. After returning from this method, you can call startup()
   * again to re-initialize the storage engine.
   */
  public synchronized void shutdown() throws Exception
  {
    // Does nothing if already stopped, and startup may be called again afterwards.
    if (isStarted())
    {
      // Go ahead and mark StorageEngine shutdown
      setStarted(false);
    }
  }


  /*---  QUERY BUILDER  ------------------------------------------------------------------------------*/

  public abstract QueryBuilder getQueryBuilder();

  
  /*---  JDBC ----------------------------------------------------------------------------------------*/

  /**
   * Retrieves a connection to the database server.
   * <P>
   * This implementation gets the connection directly from the data source and applies
   * the transaction isolation level.
   * </P>
   * @return Connection to the server
   * @throws java.lang.Exception Connection could not be made, reason unknown.
   */
  public Connection getConnection() throws Exception
  {
    Connection      oConnection;

    // Requires that the engine was built with a non-null data source.
    oConnection = m_oDataSource.getConnection();
    try
    {
      // Applied to every connection handed out, so a subclass that overrides
      // getTransactionIsolation changes it for every statement run through this class.
      oConnection.setTransactionIsolation(getTransactionIsolation());
    }
    catch (Exception e)
    {
      // The connection is closed before rethrowing so one that failed configuration is not left
      // open. The original exception goes out unwrapped.
      oConnection.close();
      throw e;
    }

    return oConnection;
  }


  /**
   * Close a connection obtained with getConnection. 
   */
  public void closeConnection(Connection oConnection) throws Exception {
    // The query and statement methods release connections through this call, so a subclass can
    // override how connections are returned.
    oConnection.close();
  }


  /**
   * Return the JDBC ResultSet result of passed query.
   * <P>
   * This method obtains a connection, processes the query, then closes the
   * statement and associated connection on error or returns a wrapper which
   * manages the lifecycle of the associated connection/statement.
   * </P>
   * @param in_strQuery Query to execute
   * @param in_oParameters Variable argument list or array used to perform parameter binding
   * @return Result of query
   */
  public ResultSet executeQuery(String in_strQuery, Object... in_oParameters) throws Exception
  {

    ResultSetProxy              oResultSetProxy     = null;

    Connection                  oConnection         = null;
    PreparedStatement           oPreparedStatement  = null;
    ResultSet                   oResultSet          = null;

    try
    {
      // Everything is acquired inside the try, so any failure, including a failed connection,
      // leaves through getBeamException.
      oConnection = getConnection();
      // Parameters bind in array order to positions 1 to n. With no extra arguments the array is
      // empty and nothing is bound.
      oPreparedStatement = oConnection.prepareStatement(in_strQuery);
 
      // bind any parameters
      //
      for (int iParameter = 1; iParameter <= in_oParameters.length; iParameter++)
      {
        // set position parameter (1-based)
        // get passed parameter at 0-based array position
        //
        oPreparedStatement.setObject(iParameter, in_oParameters[iParameter - 1]);
      }
      oResultSet     =    oPreparedStatement.executeQuery();

      // XXX do not close the connection here - passed back to caller
      oResultSetProxy = new ResultSetProxy(oConnection, oPreparedStatement, oResultSet);

      // On success nothing here closes the connection, statement or result set. Ownership of all
      // three passes to the proxy.
      return oResultSetProxy;

    } catch (Exception oException) 
    {
      // Cleanup closes in reverse order of acquisition, and each close has its own try so a
      // failing close does not skip the rest. Their exceptions are dropped so the original failure
      // is the one reported, and the null checks cover failures before each object existed.
      try
      {
        if (oResultSet != null) { oResultSet.close(); }
      } catch (Exception oExceptionMinor) { }

      try
      {
        if (oPreparedStatement != null) { oPreparedStatement.close(); }
      } catch (Exception oExceptionMinor) { }

      try
      {
        if (oConnection != null) { closeConnection(oConnection); }
      } catch (Exception oExceptionMinor) { }

      // bury exception in BEAM exception and rethrow
      //
      throw getBeamException(oException);
    }
  }


  /**
   * Execute passed STATEMENT and return passed STATEMENT result code. This api is 
   * intended for BAM non-query scenario's including Data Manipulation Language (DML) 
   * commands like INSERT, DELETE, and UPDATE and data definition language (DDL) 
   * commands such as CREATE TABLE and DROP TABLE.
   * <P>
   * This api can not be used to return SQL SELECT or any other query that returns 
   * a result set. Refer to other StorageEngine apis available for queries.
   * </P>
   * <P>
   * This method creates and closes a connection as required.
   * </P>
   * @param in_strStatement Non-query STATEMENT to execute
   * @param in_oParameters Variable argument list or array used to perform parameter binding
   * @return Result code of STATEMENT execution
   */
  public int executeNonQuery(String in_strStatement, Object... in_oParameters) throws Exception
  {
    // Holds the row count from executeUpdate for INSERT, UPDATE and DELETE, and 0 for statements
    // that return nothing, such as CREATE TABLE.
    int             iRC             = 0;
    Connection      oConnection;

    // This call is outside the try, so a failure to connect reaches the caller as thrown by
    // getConnection, not converted by getBeamException. There is also no connection to close in
    // that case.
    oConnection = getConnection();

    try
    {
      // create prepared statement
      //
      PreparedStatement             oPreparedStatement;

      oPreparedStatement = oConnection.prepareStatement(in_strStatement);

      // This inner finally closes the statement on every path before the outer finally closes the
      // connection.
      try {

        // bind any parameters
        //
        for (int iParameter = 1; iParameter <= in_oParameters.length; iParameter++)
        {
          // set position parameter (1-based)
          // get passed parameter at 0-based array position
          //
          oPreparedStatement.setObject(iParameter, in_oParameters[iParameter - 1]);
        }

        // execute the statement and return any return code
        //
        iRC = oPreparedStatement.executeUpdate();

      } finally {

        // release prepared statement
        //

        oPreparedStatement.close();
      }
    } catch (Exception oException) {

      throw getBeamException(oException);

    } finally {

      // Runs after success and after the rethrow alike.
      closeConnection(oConnection);
    }

    // return execution result code to client
    //
    return iRC;
  }


  /**
   * This is an overloaded version of the  standard executeNonQuery() method that
   * takes a list of Columns rather than an array of Java objects. The Columns are
   * bound using the column's native type bindColumnValue() method.
   * <P>
   * This method creates and closes a connection as required.
   * </P>
   * @param in_strStatement Non-query STATEMENT to execute
   * @param in_oParameters Variable list or array of Columns used to perform parameter binding
   * @return Result code of STATEMENT execution
   */
  public int executeNonQuery(String in_strStatement, Column... in_oParameters) throws Exception
  {
    int             iRC             = 0;
    Connection      oConnection;

    // Same connection and close rules as the Object overload.
    oConnection = getConnection();

    try
    {
      // create prepared statement
      //
      PreparedStatement             oPreparedStatement;

      oPreparedStatement = oConnection.prepareStatement(in_strStatement);

      try {

        // bind any parameters
        //
        for (int iParameter = 1; iParameter <= in_oParameters.length; iParameter++)
        {
          // Binding is delegated to each Column at its 1-based position instead of calling
          // setObject as the Object overload does.
          in_oParameters[iParameter - 1].bindColumnValue(oPreparedStatement, iParameter);
        }

        // execute the statement and return any return code
        //
        iRC = oPreparedStatement.executeUpdate();

      } finally {

        // release prepared statement
        //

        oPreparedStatement.close();
      }
    } catch (Exception oException) {

      throw getBeamException(oException);

    } finally {

      closeConnection(oConnection);
    }

    // return execution result code to client
    //
    return iRC;
  }


  /**
   * Return the JDBC QueryMetaData for a supplied QUERY
   * <P>
   * This method obtains a connection, processes the query, then closes 
   * the statement and associated connection on error or returns wrapper 
   * which manages lifecycle of the associated connection/statement.
   * </P>
   * @param in_strQuery Query for which to obtain ResultSetMetaData
   * @return QueryMetaData Metadata for the result of the specified query
   */
  public QueryMetaData getQueryMetadata(String in_strQuery) throws Exception
  {
    QueryMetaData                oQueryMetaData     = null;

    Connection                  oConnection         = null;
    PreparedStatement           oPreparedStatement  = null;
    ResultSet                   oResultSet          = null;

    try
    {
      oConnection = getConnection();
      // The statement is prepared but never executed; only the description of its result columns
      // is read.
      oPreparedStatement = oConnection.prepareStatement(in_strQuery);

      // XXX do not close the connection here - passed back to caller
      ResultSetMetaData resultSetMetaData = oPreparedStatement.getMetaData();
      // As in executeQuery, the connection and statement stay open on success and pass to the
      // returned object.
      oQueryMetaData = new QueryMetaDataImpl(oConnection, oPreparedStatement, resultSetMetaData);

      return oQueryMetaData;

    } catch (Exception oException) 
    {
      // No result set is opened here, so cleanup closes only the statement, then the connection.
      try
      {
        if (oPreparedStatement != null) { oPreparedStatement.close(); }
      } catch (Exception oExceptionMinor) { }

      try
      {
        if (oConnection != null) { closeConnection(oConnection); }
      } catch (Exception oExceptionMinor) { }

      // bury exception in BEAM exception and rethrow
      //
      throw getBeamException(oException);
    }
  }

  /*---  TYPE CONVERSION HELPERS  --------------------------------------------------------------------*/
  /**
   * Return the SQL type name for passed Java type.
   * <P>
   * If there isn't a mapping, an UnsupportedJavaType BeamException is thrown.
   * </P>
   * @param oBamType Input Java type
   * @return String SQL Server type
   */
  public String convertBamToSQLTypeString(Class oBamType) throws Exception
  {
    String    strSQLType;

    // The lookup goes through the getter, so a subclass that overrides the table is honoured here.
    strSQLType = getBamToSqlTypeTable().get(oBamType); 
    if (strSQLType == null) {
      throw new BeamException( "UnsupportedJavaType", new java.io.Serializable[] { oBamType.getName() });
    }

    return strSQLType;
  }

  /**
   * Return the SQL type name for passed Flex type.
   * <P>
   * If there isn't a mapping, an UnsupportedJavaType BeamException is thrown.
   * </P>
   * @param oFlexTableType Input Flex type
   * @return String SQL Server type
   */
  public String convertFlexToSQLTypeString(String oFlexTableType) throws Exception
  {
    String    strSQLType;

    // This is an exact, case-sensitive key match: "LONG" yields "BIGINT", while "long" throws.
    strSQLType = getFlexToSqlTypeTable().get(oFlexTableType); 
    if (strSQLType == null) {
      // The UnsupportedJavaType message is reused here, with the Flex name as its argument.
      throw new BeamException( "UnsupportedJavaType", new java.io.Serializable[] { oFlexTableType });
    }

    return strSQLType;
  }

  /**
   * Return the Java type for passed result set column.
   * <P>
   * Map the SQL type as defined in {@link java.sql.Types} to its
   * Java data type  representation.  If there isn't a mapping,
   * return <code>null</code>.
   * </P>
   * @param oResultSet Current ResultSet
   * @param iColumnIndex Current column index
   * @return Class Java type
   */
  public Class convertSqlToBamClass(ResultSet oResultSet, int iColumnIndex) throws Exception {
    // The int from getColumnType is autoboxed to Integer for the lookup. An unmapped type such as
    // java.sql.Types.DOUBLE yields null rather than an exception, while an out-of-range column
    // index fails in the driver with a SQLException.
    return getSqlToBamTypeTable().get(oResultSet.getMetaData().getColumnType(iColumnIndex));
  }


  /**
   * Return the object at passed column index.
   * <P>
   * Retrieve the object representing the passed column index
   * result set.
   * </P>
   * @param oResultSet Current ResultSet
   * @param iColumnIndex Current column index
   * @return Returns the desired object
   */
  public abstract Object convertSqlToBamValue(ResultSet oResultSet, int iColumnIndex) throws Exception;


  private Class getBeamClass(ResultSet oResultSet, int iColumnIndex) throws Exception
  {
    Class       oResult;

    oResult = convertSqlToBamClass(oResultSet, iColumnIndex);
    if (oResult == null)
    {
        // unsupported JDBC type
        //
        throw new BeamException( 
          "UnsupportedSQLType",
          new java.io.Serializable[]
            { 
              oResultSet.getMetaData().getColumnTypeName(iColumnIndex),
              Integer.valueOf(oResultSet.getMetaData().getColumnType(iColumnIndex))
            });
    }

    return oResult;
  }


  /*---  EXCEPTION HANDLING  -------------------------------------------------------------------------*/

  /**
   * Re-throwing a typed BAM exception.
   * <P>
   * Delegates to the overloaded getBeamException method without a table name.
   * </P>
   * @return java.lang.Exception Re-throwable BAM exception 
   */
  public BeamException getBeamException(java.lang.Exception in_oException)
  {
    // This returns rather than throws, so callers write throw getBeamException(e) and the compiler
    // sees the method end there.
    return getBeamException(in_oException, null);
  }


  /**
   * Re-throwing a typed BAM exception.
   * <P>
   * Passes BAM exceptions through, converts SQL exceptions and wraps any other
   * exception in a storage engine exception, then logs the result.
   * </P>
   * @return java.lang.Exception Re-throwable BAM exception 
   */
  public BeamException getBeamException(java.lang.Exception in_oException, String in_strTableName)
  {
    // determine whether we have a BAM or SQL exception
    //
    BeamException         oBeamException = null;

    // An existing BeamException is returned as is, so an exception converted deeper down is not
    // wrapped twice. For StorageEngineException the two message arguments are a flag and the table
    // name: {0, null} without a table and {1, name} with one, and the SQL branch builds the same
    // shape by default.
    if (in_oException instanceof BeamException)
    {
      // BAM exception
      //
      oBeamException = (BeamException) in_oException;

    } else if (in_oException instanceof SQLException) 
    {
      // SQL exception
      //
      oBeamException = convertSQLToBEAMException((SQLException) in_oException, in_strTableName);

    } else {

      // unknown exception, bury RT exception in storage engine exception
      //
      oBeamException = 
        new BeamException(
              in_oException,
              "StorageEngineException",
              new java.io.Serializable[] { ( (in_strTableName == null) ? 0 : 1), in_strTableName }
      );
    }

    // Logging
    if (getLogger().isLoggable(java.util.logging.Level.FINE))
    {
      // Logged only at FINE, but the conversion happens on every call whether or not logging is
      // on.
      getLogger().log(java.util.logging.Level.FINE, 
                      Log.tid() + Log.formatException(oBeamException));
    }

    // return BAM exception to client
    //
    return oBeamException;
  }


  /**
   * Convert passed SQLException into matching BeamException.
   * <P>
   * Base implementation wraps SQLException in StorageEngine BeamException.
   * Subclasses may choose to replace this method to perform detailed 
   * analysis of delivered SQLException.
   */
  protected BeamException convertSQLToBEAMException(SQLException in_oSQLException, String in_strTableName)
  {
    // Default implementation - base exception in storage engine exception
    //
    return new BeamException( 
        in_oSQLException,
        "StorageEngineException",
        new java.io.Serializable[] { ( (in_strTableName == null) ? 0 : 1), in_strTableName }
    );
  }
}

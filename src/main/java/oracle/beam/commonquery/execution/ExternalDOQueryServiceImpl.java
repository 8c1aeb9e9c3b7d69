/*
 * Reads external relational tables over JDBC and serves them to the rest of the server. It
 * describes tables and columns as indented XML, returns rows as result sets, copies rows into the
 * server's own storage and counts rows. One of three init overloads picks the connection source: a
 * JNDI name, a DataSource, or a driver class plus connection string. getConnection then chooses
 * among the stored fields in that order. Methods taking an ExternalDataObject initialize
 * themselves from its JNDI name when no init ran, and call destroy on the way out. The query
 * timeout, date parser and persistence client are static and shared by all instances.
 */
package oracle.beam.commonquery.execution;

import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.beam.BeamProperties;
import oracle.beam.common.client.service.persistence.BeamPersistence;
import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.context.JmsContext;
import oracle.beam.common.context.JndiContext;
import oracle.beam.common.context.PlatformContext;
import oracle.beam.common.dse.StorageEngineFactory;
import oracle.beam.common.event.jms.EventDispatcher;
import oracle.beam.common.events.DataObjectDataChanged;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.model.dataobject.DataObject;
import oracle.beam.common.model.operations.Column;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperationType;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.DateColumn;
import oracle.beam.common.model.operations.DecimalColumn;
import oracle.beam.common.model.operations.FloatColumn;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.common.xml.XmlTextWriter;
import oracle.beam.commonquery.CommonQueryService;
import oracle.beam.commonquery.ExternalDOQueryService;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.execution.biproxy.SQLQueryExectorImpl;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.DataType;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.service.BeamServiceLocator;

public class ExternalDOQueryServiceImpl implements ExternalDOQueryService 
{  
  
  /**
   * Obtain the logger that this object is to use.
   * @return The java.util.logging.Logger
   */
  protected Logger getLogger()
  {
      return s_oLogger;
  }
  
    
  /**
   * Shared by all instances; turning on the FINE level logs the SQL that constructSelectStatement
   * builds.
   */
  private static Logger s_oLogger    = Logger.getLogger(ExternalDOQueryServiceImpl.class.getName());
  
  /**
   * Set by each init overload and cleared by destroy; getTables, getColumns, getDataSet(String)
   * and executeQuery throw while it is false, and the methods taking an ExternalDataObject
   * initialize themselves instead.
   */
  private boolean m_isInitialized = false;

  /**
   * Timeout in seconds, passed to setQueryTimeout on every statement this class prepares; being
   * static, one value applies to all instances, and queries run through the storage engine's
   * executeQuery do not receive it.
   */
  private static int    s_iEDSQueryTimeout       = ExternalDOQueryServiceImpl.DEFAULT_EDS_QUERY_TIMEOUT;
  
  /**
   * Non-null only after init(String); when set, reads of an ExternalDataObject go through the
   * storage engine's query builder instead of the local constructSelectStatement.
   */
  private String m_strJNDIName = null;
  private DataSource   	      m_oDataSource				= null;
  /**
   * Created only by the JNDI and DataSource init overloads; the driver overload leaves it null, so
   * executeQuery throws there even though the service counts as initialized.
   */
  private SQLQueryExectorImpl m_oSQLQueryExecutor = null;
  
  private String              m_strDriver             = null;
  /**
   * Also acts as the schema filter in getTables and getColumns: rows whose TABLE_SCHEM differs
   * from it, ignoring case, are skipped.
   */
  private String              m_strUserName           = null;
  private String              m_strPassword           = null;
  private String              m_strConnectionString   = null;
  
  // set from /catalog=?
  private String m_strCatalog = null;
  
  /**
   * Created once in the static block and shared by every instance; getPersistence hands out its
   * EJB session.
   */
  private static BeamPersistenceClient oBeamPersistenceClient = null;

  public static final int DEFAULT_EDS_QUERY_TIMEOUT = 60;
  
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

  /**
   * SimpleDateFormat keeps mutable parse state, so getColumn synchronizes on this shared instance
   * before parsing.
   */
  private static DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
  
  static
  {
      oBeamPersistenceClient  = new BeamPersistenceClient();
  }
  
  public ExternalDOQueryServiceImpl()
  {

  }
  
  /**
   * The constructor is private, so instances are created through this method.
   * @return a new service that still has to be initialized
   * @throws Exception
   */
  public ExternalDOQueryService getNewExternalDOQueryService() throws Exception
  {
    // No state is carried over from this instance; the new one starts with every field at its
    // default.
    return new ExternalDOQueryServiceImpl();
  }
  
  @Override
  public void init(String strJNDIName) throws Exception
  {
    m_strJNDIName = strJNDIName;
    // The executor resolves the JNDI name, and its storage engine later supplies both the
    // connections and the user name used for schema filtering.
    m_oSQLQueryExecutor = new SQLQueryExectorImpl(strJNDIName);
    m_strUserName = m_oSQLQueryExecutor.getStorageEngine().getUserName();
    m_isInitialized = true;
  }

  /**
   * Works like the JNDI overload, but the executor wraps the given DataSource and m_strJNDIName
   * stays null, so ExternalDataObject reads use the local select builder.
   */
  public void init(DataSource oDataSource) throws Exception
  {
    m_oDataSource = oDataSource;
    m_oSQLQueryExecutor = new SQLQueryExectorImpl(oDataSource);
    m_strUserName = m_oSQLQueryExecutor.getStorageEngine().getUserName();
    m_isInitialized = true;
  }

  public void init( String strDriver, String strUserName, String strPassword, String strConnectionString )
    throws Exception
  {
    m_strDriver = strDriver;
    m_strUserName = strUserName;
    m_strPassword = strPassword;
    m_strConnectionString = strConnectionString;
    
    // Keeps the value after /catalog= and drops its last character. For a string ending in
    // /catalog=SALES; the substring is catalog=SALES;, the split gives SALES;, and trimming one
    // character leaves SALES. If more equals signs follow, only the text between the first and
    // second one is kept.
    int iCatalog = strConnectionString.indexOf("/catalog=");
    if(iCatalog != -1)
    {
      m_strCatalog = strConnectionString.substring(iCatalog+1);
      String[] astrCatalog = m_strCatalog.split("=");
      m_strCatalog = astrCatalog[1];
      iCatalog = m_strCatalog.length() - 1;
      m_strCatalog = m_strCatalog.substring(0, iCatalog);
    }
      
    // This overload creates no SQL executor, so getConnection falls through to DriverManager with
    // the stored driver and credentials.
    m_isInitialized = true;
  }
  
  @Override
  public void destroy() throws Exception
  {
    // Clears every connection setting, so getConnection returns null until init runs again; the
    // auto-initializing methods rely on this to reset the object after their own init.
    m_oSQLQueryExecutor = null;
    m_strJNDIName = null;
    m_oDataSource = null;
    m_strDriver = null;
    m_strUserName = null;
    m_strPassword = null;
    m_strConnectionString = null;
    m_strCatalog = null;
    m_isInitialized = false;
  }
  
  /**
   * Returns the sorted table and view names as an ExternalTables element holding one Table element
   * per name; throws BeamException if no init ran.
   */
  public String getTables() throws Exception
  {
    if(!m_isInitialized)
    {
      throw new BeamException("ExternalDOQueryServiceNotInitialized", new Serializable[]{"ExternalDOQueryService.getTables"});    	
    }
      
    StringWriter oStringWriter = new StringWriter();
    Connection oConnection = null;
    ResultSet oResultSet = null;

    try 
    {
      XmlTextWriter oXmlTextWriter = new XmlTextWriter(oStringWriter);
      oXmlTextWriter.setFormatting(XmlTextWriter.Formatting.Indented);
      oXmlTextWriter.setIndentation(2);

      oXmlTextWriter.writeStartElement("ExternalTables");
      // The TreeSet sorts the names alphabetically and drops duplicates, such as one name reported
      // both under a null schema and under the user's schema.
      TreeSet<String> oTreeSet = new TreeSet<String>();

      oConnection = getConnection();

      String strExternalTableName;
      DatabaseMetaData oDatabaseMetaData = oConnection.getMetaData();
      // Both patterns are %, so every schema is fetched and the filtering happens in the loop
      // rather than in the metadata query.
      oResultSet = oDatabaseMetaData.getTables(m_strCatalog, "%", "%", new String[] {"TABLE", "VIEW"});
      while(oResultSet.next())
      {
        String strTableSchema = oResultSet.getString("TABLE_SCHEM");
        // A null schema is accepted for drivers without schemas; otherwise only objects owned by
        // the connecting user are listed.
        if(strTableSchema == null || strTableSchema.equalsIgnoreCase(m_strUserName) == true)
        {
          strExternalTableName = oResultSet.getString("TABLE_NAME");
          oTreeSet.add(strExternalTableName);
        }
      }

      String strTable;
      Iterator<String> oIterator = oTreeSet.iterator();
      while(oIterator.hasNext())
      {
        strTable = oIterator.next();

        oXmlTextWriter.writeStartElement("Table");
        oXmlTextWriter.writeString(strTable);
        oXmlTextWriter.writeEndElement();
      }

      oXmlTextWriter.writeEndElement();
      oXmlTextWriter.close();
    } 
    finally 
    {
      // Close failures are swallowed so they cannot hide an exception from the try block or
      // replace the returned XML.
      try 
      {
        if(oResultSet != null) 
        {
          oResultSet.close();
        }
      } 
      catch(SQLException oException) {}

      try 
      {
        if(oConnection != null) 
        {
          oConnection.close();
        }
      } 
      catch(SQLException oException) {}
    }

    return oStringWriter.toString();
  }

  /**
   * Describes one table as an ExternalTable element named after it, with one Column child per
   * column carrying its name, nullable flag, size, scale and a numeric type code from
   * getArchitectDatatype.
   */
  public String getColumns(String strExternalTableName) throws Exception
  {
    if(!m_isInitialized)
    {
      throw new BeamException("ExternalDOQueryServiceNotInitialized", new Serializable[]{"ExternalDOQueryService.getColumns"});    	
    }

    StringWriter oStringWriter = new StringWriter();
    Connection oConnection = null;
    ResultSet oResultSet = null;

    try 
    {
      XmlTextWriter oXmlTextWriter = new XmlTextWriter(oStringWriter);
      oXmlTextWriter.setFormatting(XmlTextWriter.Formatting.Indented);
      oXmlTextWriter.setIndentation(2);

      oXmlTextWriter.writeStartElement("ExternalTable");
      oXmlTextWriter.writeAttributeString("name", strExternalTableName);

      int iNullable;
      int iColumnSize;
      int iColumnScale;
      int iDatatype;
      String strSchema;
      String strColumnName;

      oConnection = getConnection();

      DatabaseMetaData oDatabaseMetaData = oConnection.getMetaData();
      // The table name is passed as a JDBC pattern, so _ or % in it also match other characters;
      // matching tables in other schemas are dropped by the schema check below.
      oResultSet = oDatabaseMetaData.getColumns(m_strCatalog, "%", strExternalTableName, "%");
      while(oResultSet.next()) 
      {
        strSchema = oResultSet.getString("TABLE_SCHEM");
        if(strSchema == null || strSchema.equalsIgnoreCase(m_strUserName) == true)
        {
          oXmlTextWriter.writeStartElement("Column");

          strColumnName = oResultSet.getString("COLUMN_NAME");
          oXmlTextWriter.writeAttributeString("name", strColumnName);

          iNullable = oResultSet.getInt("NULLABLE");
          // Only columnNoNulls yields No; columnNullableUnknown is reported as Yes.
          if(iNullable == DatabaseMetaData.columnNoNulls) 
          {
            oXmlTextWriter.writeAttributeString("nullable", "No");
          } 
          else 
          {
            oXmlTextWriter.writeAttributeString("nullable", "Yes");
          }

          iColumnSize = oResultSet.getInt("COLUMN_SIZE");
          oXmlTextWriter.writeAttributeString("size", String.valueOf(iColumnSize));

          // getInt returns 0 for SQL NULL, so columns whose DECIMAL_DIGITS comes back NULL report
          // scale 0.
          iColumnScale= oResultSet.getInt("DECIMAL_DIGITS");
          oXmlTextWriter.writeAttributeString("scale", String.valueOf(iColumnScale));

          iDatatype = getArchitectDatatype(oResultSet.getInt("DATA_TYPE"));
          oXmlTextWriter.writeAttributeString("type", String.valueOf(iDatatype));

          oXmlTextWriter.writeEndElement();
        }
      }

      oXmlTextWriter.writeEndElement();
      oXmlTextWriter.close();
    } 
    finally 
    {
      try 
      {
        if(oResultSet != null) 
        {
          oResultSet.close();
        }
      } 
      catch(SQLException oException) {}

      try 
      {
        if(oConnection != null) 
        {
          oConnection.close();
        }
      } 
      catch(SQLException oException) {}
    }
    return oStringWriter.toString();
  }  

  /**
   * Selects every column of the named table and hands the connection, statement and result set to
   * a ResultSetProxy; the caller must close the returned set to release them.
   */
  public ResultSet getDataSet(String strExternalTableName) throws Exception
  {
    if(!m_isInitialized)
    {
      throw new BeamException("ExternalDOQueryServiceNotInitialized", new Serializable[]{"ExternalDOQueryService.getDataSet"});    	
    }

    ResultSetProxy oResultSetProxy = null;
    Connection oConnection = null;
    PreparedStatement oPreparedStatement = null;
    ResultSet oResultSet = null;

    try 
    {
      StringBuilder oSQLStatement = new StringBuilder();
      // The table name becomes a quoted identifier, matched case-sensitively; for the name a"b the
      // statement is SELECT * FROM "a""b".
      oSQLStatement.append("SELECT * FROM ");
      oSQLStatement.append("\"");
      // double embedded quotes so the name stays a single quoted identifier
      oSQLStatement.append(strExternalTableName == null ? null : strExternalTableName.replace("\"", "\"\""));
      oSQLStatement.append("\"");

      oConnection = getConnection();

      oPreparedStatement = oConnection.prepareStatement(oSQLStatement.toString());
      oPreparedStatement.setQueryTimeout(s_iEDSQueryTimeout);
      oResultSet = oPreparedStatement.executeQuery();
      oResultSetProxy = new ResultSetProxy(oConnection, oPreparedStatement, oResultSet);
      return oResultSetProxy;
    } 
    catch (Exception oException) 
    {
      // On any failure, everything opened so far is closed and the original exception is rethrown;
      // on success nothing is closed here, because the proxy owns the resources.
      try 
      {
        if(oResultSet != null) {
          oResultSet.close();
        }
      } 
      catch(SQLException oException2) {}

      try 
      {
        if(oPreparedStatement != null) 
        {
          oPreparedStatement.close();
        }
      } 
      catch(SQLException oException2) {}

      try 
      {
        if(oConnection != null) 
        {
          oConnection.close();
        }
      } 
      catch(SQLException oException2) {}

      throw oException;
    }
  }

  /**
   * Reads the columns mapped by an ExternalDataObject. If the service is uninitialized, it
   * initializes from the object's JNDI name and calls destroy in the finally block, after the
   * result set has been obtained.
   */
  public ResultSet  getDataSet(ExternalDataObject in_oExternalDataObject) throws Exception
  {

    boolean bAutoInitialization = false;
    
    
    // in case we are calling it not using initialize,
    // read from the EDS the JNDI name and intialize, 
    // once we get the dataset, we will destroy is (autoinitIalization)
    if(!m_isInitialized)
    {
      bAutoInitialization = true;
      
      // Without a JNDI name there is no connection source to fall back on, so the call fails with
      // the same error as the other initialization checks.
      if(in_oExternalDataObject.getJndiName() == null)
      {
        throw new BeamException("ExternalDOQueryServiceNotInitialized", new Serializable[]{"ExternalDOQueryService.getDataSet"});
      }
      else 
      {
        init(in_oExternalDataObject.getJndiName());
      }   
    }
    
    Connection oConnection = null;
    ResultSet oResultSet = null;
    PreparedStatement oPreparedStatement = null;
    try 
    {
      String strSelectStatement = null;
      // With a JNDI name, the storage engine's query builder produces the select and the engine
      // runs it; that result set is returned without a proxy.
      if (m_strJNDIName != null)
      {
        strSelectStatement = m_oSQLQueryExecutor.getStorageEngine().getQueryBuilder().constructSelectStatement(in_oExternalDataObject);
        
        oResultSet = m_oSQLQueryExecutor.getStorageEngine().executeQuery(strSelectStatement);
        
      }
      else
      {
        
        // DataSource and driver setups use the local builder, which aliases each external column
        // to the data object's cleaned column name.
        strSelectStatement = constructSelectStatement(in_oExternalDataObject);

        oConnection = getConnection();
  
        oPreparedStatement = oConnection.prepareStatement(strSelectStatement);
        oPreparedStatement.setQueryTimeout(s_iEDSQueryTimeout);
        oResultSet = oPreparedStatement.executeQuery();
        // closing the result set closes the statement and connection, as getDataSet(String) does
        oResultSet = new ResultSetProxy(oConnection, oPreparedStatement, oResultSet);
      }
    } 
    catch (Exception oException) 
    {
      try 
      {
        if(oResultSet != null) 
        {
          oResultSet.close();
        }
      }
      catch(SQLException oException2) {}

      try 
      {
        if(oPreparedStatement != null) 
        {
          oPreparedStatement.close();
        }
      } 
      catch(SQLException oException2) {}

      try 
      {
        if(oConnection != null) 
        {
          oConnection.close();
        }
      } 
      catch(SQLException oException2) {}

      throw oException;
    }
    finally
    {
      if (bAutoInitialization)
        destroy();
    }

    return oResultSet;
  }
  
  
  
  @Override
  public ResultSet executeQuery(QueryModel model) throws Exception 
  {
    if(m_isInitialized && m_oSQLQueryExecutor != null)
    {
      return m_oSQLQueryExecutor.executeQuery(model);
    }
    else
    {
      throw new BeamException("ExternalDOQueryServiceNotInitialized", new Serializable[]{"ExternalDOQueryService.executeQuery"});     
    }
  }
  
  @Override
  public ResultSet executeQuery(QueryModel model, Object... args) throws Exception
  {
    if(m_isInitialized && m_oSQLQueryExecutor != null)
    {
      return m_oSQLQueryExecutor.executeQuery(model, args);
    }
    else
    {
      throw new BeamException("ExternalDOQueryServiceNotInitialized", new Serializable[]{"ExternalDOQueryService.executeQuery"});     
    }
  }

  
  /**
   * Replaces the rows of the data object's storage table with the external rows. It selects from
   * the external source, deletes the existing rows through the common query service, then inserts
   * the selected rows in batches over a separate storage-engine connection.
   */
  public void insertDatSet(ExternalDataObject in_oExternalDataObject) throws Exception
  {
    boolean bAutoInitialization = false;
    
    // in case we are calling it not using initialize,
    // read from the EDS the JNDI name and intialize, 
    // once we get the dataset, we will destroy is (autoinitIalization)
    if(!m_isInitialized)
    {
      bAutoInitialization = true;
      
      if(in_oExternalDataObject.getJndiName() == null)
      {
        throw new BeamException("ExternalDOQueryServiceNotInitialized", new Serializable[]{"ExternalDOQueryService.insertDatSet"});
      }
      else 
      {
        init(in_oExternalDataObject.getJndiName());
      }   
    }
    
    Connection oConnection = null;
    ResultSet oSelectResultSet = null;
    PreparedStatement oSelectPreparedStatement = null;
    PreparedStatement oInsertPreparedStatement = null;
    Connection oInsertConnection = null;
    try 
    {
      
      String strSelectStatement = null;
      if (m_strJNDIName != null)
      {
        strSelectStatement = m_oSQLQueryExecutor.getStorageEngine().getQueryBuilder().constructSelectStatement(in_oExternalDataObject);
        
        oSelectResultSet = m_oSQLQueryExecutor.getStorageEngine().executeQuery(strSelectStatement);
        
      }
      else
      {
        strSelectStatement = constructSelectStatement(in_oExternalDataObject);
        
        oConnection = getConnection();
  
        oSelectPreparedStatement = oConnection.prepareStatement(strSelectStatement);
        oSelectPreparedStatement.setQueryTimeout(s_iEDSQueryTimeout);
        oSelectResultSet = oSelectPreparedStatement.executeQuery();
      }
      
      CommonQueryService oQueryService = (CommonQueryService) BeamServiceLocator.getInstance().getService("commonQueryService");
      
      QueryBuilder oLocalQueryBuilder = oQueryService.getQueryBuilder();
      
      String strDeleteStatement = oLocalQueryBuilder.constructDeleteStatement(in_oExternalDataObject);
      // The delete runs before the first row is inserted and goes through a different path than
      // the inserts below.
      oQueryService.executeNonQuery(strDeleteStatement, new Object[0]);
      
      String strInsertStatement = oLocalQueryBuilder.constructInsertStatement(in_oExternalDataObject);
      
      // the rows go into the data object's flex table in the BAM database, not into the external one
      oInsertConnection = StorageEngineFactory.getInstance().getConnection();
      oInsertPreparedStatement = oInsertConnection.prepareStatement(strInsertStatement);
      oInsertPreparedStatement.setQueryTimeout(s_iEDSQueryTimeout);
    
      int iParameterPosition = 0;
      int iBatchSize = 1000;
      int iBatchcount = 0;
      // Values are read by position 1 through the column count, so the select's column order must
      // match the parameter order of the insert statement.
      while (oSelectResultSet.next()) 
      {
        // parameters are numbered per row
        iParameterPosition = 0;
        for (int i = 1; i <= in_oExternalDataObject.getAllColumns().size(); i++)
        {
          iParameterPosition++;
          oInsertPreparedStatement.setObject(iParameterPosition, oSelectResultSet.getObject(i));
        }
        oInsertPreparedStatement.addBatch();
        iBatchcount++;
        
        // Every 1000th row flushes the batch: with 2500 rows, executeBatch runs at rows 1000 and
        // 2000, and the call after the loop sends the last 500; with no rows, that final call
        // sends an empty batch.
        if (iBatchcount % iBatchSize == 0)
        {
          oInsertPreparedStatement.executeBatch();
        }
      }
      oInsertPreparedStatement.executeBatch();
    } 
    finally
    {
      // Closes the select set, both statements and both connections, swallowing SQLException on
      // close so any exception from the try block still propagates.
      try 
      {
        if(oSelectResultSet != null) 
        {
          oSelectResultSet.close();
        }
      }
      catch(SQLException oException2) {}

      try 
      {
        if(oSelectPreparedStatement != null) 
        {
          oSelectPreparedStatement.close();
        }
      } 
      catch(SQLException oException2) {}

      try 
      {
        if(oInsertPreparedStatement != null) 
        {
          oInsertPreparedStatement.close();
        }
      } 
      catch(SQLException oException2) {}

      try { if(oInsertConnection != null) oInsertConnection.close(); } catch(SQLException oException2) {}

      try 
      {
        if(oConnection != null) 
        {
          oConnection.close();
        }
      } 
      catch(SQLException oException2) {}
      
      
      if (bAutoInitialization)
        destroy();
    }
  }
  
  
  
  
  /**
   * Picks the connection source in this order: JNDI, then DataSource, both served by the
   * executor's storage engine, then DriverManager; returns null when nothing is configured, as
   * after destroy.
   */
  private Connection getConnection() throws Exception
  {
    if(m_strJNDIName != null)
    {
      return m_oSQLQueryExecutor.getStorageEngine().getConnection();
    }
    else if(m_oDataSource != null)
    {
      return m_oSQLQueryExecutor.getStorageEngine().getConnection();
    }
    else if(m_strConnectionString != null)
    {
      return getConnection(m_strDriver, m_strUserName, m_strPassword, m_strConnectionString);
    }
    
    return null; 
  }
  
  private Connection getConnection(String strDriver, String strUserName, String strPassword, String strConnectionString) throws Exception 
  {
    // Loading the class lets drivers that register themselves in a static block become known to
    // DriverManager; an unknown class name throws ClassNotFoundException.
    Class.forName(strDriver);
    return DriverManager.getConnection(strConnectionString, strUserName, strPassword);
  }
  
  
  /**
   * Maps a java.sql.Types code to the integer written into getColumns output. Integer kinds give
   * 2, NUMERIC and DECIMAL give 4, floating kinds give 3, BOOLEAN gives 6, DATE and TIME give 5,
   * TIMESTAMP gives 9, and anything else, such as VARCHAR, falls to 1.
   */
  private int getArchitectDatatype(int iJDBCDatatype) 
  {
    int iDatatype;
    switch (iJDBCDatatype) 
    {
      case Types.TINYINT : 
      case Types.BIGINT : 
      case Types.INTEGER : 
      case Types.SMALLINT : 
        iDatatype = 2;
        break;

      case Types.NUMERIC : 
      case Types.DECIMAL : 
        iDatatype = 4;
        break;

      case Types.FLOAT : 
      case Types.REAL : 
      case Types.DOUBLE : 
        iDatatype = 3;
        break;

      case Types.BOOLEAN : 
        iDatatype = 6;
        break;

      case Types.DATE : 
      case Types.TIME : 
        iDatatype = 5;
        break;

      case Types.TIMESTAMP : 
        iDatatype = 9;
        break;

      default : 
        iDatatype = 1;
    }
    return iDatatype;
  }

  /**
   * Builds the select from the data object's mapping: each column's cleaned name is looked up to
   * find its external name, which is quoted, and the cleaned name becomes the unquoted alias. For
   * columns A and B mapped to X and Y on physical table T, the result is SELECT "X" AS A,"Y" AS B
   * FROM "T".
   */
  private String constructSelectStatement(ExternalDataObject in_oExternalDataObject) throws Exception
  {
    String strStatement = null;

    StringBuilder oStringBuilder = new StringBuilder(1024);
    boolean bHaveFirst = false;

    oStringBuilder.append("SELECT ");
    
    for(BeamDataObject.IColumn oColumn : in_oExternalDataObject.getAllColumns())
    {
    
      // bHaveFirst puts a comma before every column except the first.
      if(bHaveFirst == false)
        bHaveFirst = true;
      else
        oStringBuilder.append(",");
   
      oStringBuilder.append("\"");
      oStringBuilder.append(in_oExternalDataObject.getExternalColumnName(oColumn.getCleanedName()));
      oStringBuilder.append("\"");
      oStringBuilder.append(" AS ");
      oStringBuilder.append(oColumn.getCleanedName());
    }
    
    oStringBuilder.append(" FROM ");
    oStringBuilder.append("\"");
    oStringBuilder.append(in_oExternalDataObject.getPhysicalName());
    oStringBuilder.append("\"");

    strStatement = oStringBuilder.toString();
    
    // The isLoggable check avoids building the message string when FINE is off.
    if(getLogger().isLoggable(Level.FINE))
    {
      getLogger().log(Level.FINE, "SQL STATEMENT RETURNED: "+strStatement);
    }
    return strStatement;
  }

/**
 * Reloads a dimension data object from the external rows. It purges that object's data through the
 * persistence session, builds one insert operation per row up to a configured limit, submits them
 * all in one call and then publishes a change event.
 */
public void populateExternalDimDO(ExternalDataObject in_oExternalDataObject) throws Exception
{
  boolean bAutoInitialization = false;

  // in case we are calling it not using initialize,
  // read from the EDS the JNDI name and intialize,
  // once we get the dataset, we will destroy is (autoinitIalization)
  if( ! m_isInitialized)
  {
    bAutoInitialization = true;

    init(in_oExternalDataObject.getJndiName());
  }

  // The rows go to the dimension data object named by the external object, not to the external
  // object itself.
  String externalDimDOName = in_oExternalDataObject.getDimDOName();
  Connection oConnection = null;
  ResultSet oSelectResultSet = null;
  PreparedStatement oSelectPreparedStatement = null;
  int recordCount = 0;
  try
  {
    String strSelectStatement = null;
    if(m_strJNDIName != null)
    {
      strSelectStatement = m_oSQLQueryExecutor.getStorageEngine().getQueryBuilder().constructSelectStatement(in_oExternalDataObject);

             
        oSelectResultSet = m_oSQLQueryExecutor.getStorageEngine().executeQuery(strSelectStatement);

    }
   
    else
    {
      strSelectStatement = constructSelectStatement(in_oExternalDataObject);

      oConnection = getConnection();

      oSelectPreparedStatement = oConnection.prepareStatement(strSelectStatement);
      oSelectPreparedStatement.setQueryTimeout(s_iEDSQueryTimeout);
      oSelectResultSet = oSelectPreparedStatement.executeQuery();


    }
    
    
    //Delete old data    
    getPersistence().purgeAllDataObject(externalDimDOName);

    
    // The purge runs only after the select has succeeded, so a failing select leaves the old
    // dimension data in place.
    DataObjectOperations oOperations = new DataObjectOperations(1000);
    DataObjectInsertOperation oInsertOperation = null;
    // Falls back to 10000 when the property is unset; with 25000 source rows, only the first 10000
    // become insert operations.
    final Integer loadSizeMax = BeamProperties.getProperty("beam.external.dim.do.data.loading.size", 10000);

    while(oSelectResultSet.next() && recordCount < loadSizeMax)
    {
      recordCount++;
      // create a dataobject operation
      oInsertOperation = new DataObjectInsertOperation(externalDimDOName, false);
      // populate the column data
      String externalDOColumnName;
      Column oInsertColumn;
      for(BeamDataObject.IColumn oColumn : in_oExternalDataObject.getAllColumns())
      {
        // Columns named BEAM_ID, or with no name, are not copied.
        if(oColumn.getName()== null || oColumn.getName().equals("BEAM_ID")){
            continue;   
        }
        externalDOColumnName = oColumn.getCleanedName();
        in_oExternalDataObject.getExternalColumnName(externalDOColumnName);
        if(externalDOColumnName != null){
            // The value is read by column label, which matches the cleaned-name alias given in
            // constructSelectStatement; the select must expose that same name or getObject fails.
            Object colValue = oSelectResultSet.getObject(externalDOColumnName);        
            oInsertColumn = getColumn(oColumn.getDataType(), externalDOColumnName, colValue);
            // getColumn returns null for data types it does not handle, and such columns are left
            // out of the insert.
            if(oInsertColumn != null){
                oInsertOperation.addInsertColumn(oInsertColumn);  
            }
        }
       
      }
      oOperations.add(oInsertOperation);
    }

  
    // populate the persistence layer
    getPersistence().processDataObjectOperations(oOperations);

    // The event is sent only after the operations were processed; an exception before this point
    // skips it.
    sendNotification(externalDimDOName);

  }

  finally
  {
    try
    {
      if(oSelectResultSet != null)
      {
        oSelectResultSet.close();
      }
    }
    catch(SQLException oException2) {}

    try
    {
      if(oSelectPreparedStatement != null)
      {
        oSelectPreparedStatement.close();
      }
    }
    catch(SQLException oException2) {}


    try
    {
      if(oConnection != null)
      {
        oConnection.close();
      }
    }
    catch(Exception oException2) {}


    if (bAutoInitialization)
      destroy();
  }

}

/**
 * Counts rows by reading the whole select result on the client, so the time grows with the table
 * size; no load-size cap applies here.
 */
public int getRowCountFromExternalDO(ExternalDataObject in_oExternalDataObject) throws Exception
{

    boolean bAutoInitialization = false;
    int recordCount = 0;
  // in case we are calling it not using initialize,
  // read from the EDS the JNDI name and intialize,
  // once we get the dataset, we will destroy is (autoinitIalization)
  if( ! m_isInitialized)
  {
    bAutoInitialization = true;

    init(in_oExternalDataObject.getJndiName());
  }

  Connection oConnection = null;
  ResultSet oSelectResultSet = null;
  PreparedStatement oSelectPreparedStatement = null;
  
  try
  {
    String strSelectStatement = null;
    if(m_strJNDIName != null)
    {
      strSelectStatement = m_oSQLQueryExecutor.getStorageEngine().getQueryBuilder().constructSelectStatement(in_oExternalDataObject);
      oSelectResultSet = m_oSQLQueryExecutor.getStorageEngine().executeQuery(strSelectStatement);
      
    }

    else
    {
      strSelectStatement = constructSelectStatement(in_oExternalDataObject);

      oConnection = getConnection();

      oSelectPreparedStatement = oConnection.prepareStatement(strSelectStatement);
      oSelectPreparedStatement.setQueryTimeout(s_iEDSQueryTimeout);
      oSelectResultSet = oSelectPreparedStatement.executeQuery();


    }
    
    
    
    while(oSelectResultSet.next() )
    {
      recordCount++;
    }

  }

  finally
  {
    try
    {
      if(oSelectResultSet != null)
      {
        oSelectResultSet.close();
      }
    }
    catch(SQLException oException2) {}

    try
    {
      if(oSelectPreparedStatement != null)
      {
        oSelectPreparedStatement.close();
      }
    }
    catch(SQLException oException2) {}


    try
    {
      if(oConnection != null)
      {
        oConnection.close();
      }
    }
    catch(Exception oException2) {}


    if (bAutoInitialization)
      destroy();
  }
  return recordCount;
}

/**
 * Converts a raw JDBC value to a typed Column through its string form. For INT, a BigDecimal 42
 * becomes the text 42 and then the long 42, while text such as 42.5 throws NumberFormatException.
 * A null value yields a column holding null, and unlisted types return null.
 */
private Column getColumn(DataType fieldType, String colName, Object columnValue) throws Exception {
    Column oColumn = null;

    switch(fieldType)
    {
        case INT:
            if(columnValue != null){
                oColumn = new IntegerColumn(colName, Long.parseLong("" + columnValue));
            } else {
                oColumn = new IntegerColumn(colName, (Number)columnValue);
            }  
            break;
            
        case FLOAT:
            if(columnValue != null){
                oColumn = new FloatColumn(colName, Double.parseDouble("" + columnValue));
            } else {
                oColumn = new FloatColumn(colName, (Number)columnValue);
            }    
            break;
            
        case DECIMAL:
             if(columnValue != null){
                 // Building the BigDecimal from the text form keeps the full precision of the
                 // source value.
                 oColumn = new DecimalColumn(colName, new BigDecimal("" + columnValue));                
             } else {
                 oColumn = new DecimalColumn(colName, (Number)columnValue);  
             }
            break;
        case DATETIME:
           Date date = null;
            
           if(columnValue != null){
               // java.sql.Date and Timestamp are Date subclasses and are used as they are; any
               // other value must be text in DATE_FORMAT, or parse throws ParseException.
               if(columnValue instanceof Date){
                   date = (Date)columnValue;
               } else {
                   synchronized (dateFormat) {
                       date = dateFormat.parse("" + columnValue);
                   }
               }
           }            
           
           oColumn = new DateColumn(colName, date);
           break;
        case VARCHAR:
            if(columnValue != null){
                // Text values are trimmed, so padding from fixed-width character columns is
                // removed.
                oColumn = new StringColumn(colName, (("" + columnValue).trim()));
            } else {
                oColumn = new StringColumn(colName, (String)columnValue);
            }
            break;
        default:
            break;

    }
    return oColumn;
  }

  /**
   * Publishes a data-changed event for the named data object on the data object topic. It builds
   * the event from the persisted definition, starts a dispatcher on a newly started JMS context,
   * sends the event, and shuts the dispatcher down. Startup, dispatch and shutdown errors are
   * printed to standard error instead of propagating.
   */
  private static void sendNotification(String in_strDataObjectName) throws Exception
  {
    //get dataobject info
    DataObject oDataObject = getPersistence().getDataObjectByName(in_strDataObjectName);
    // load the change notification object
    DataObjectDataChanged oDataObjectDataChanged = getDataObjectChange(oDataObject);
    EventDispatcher oEventDispatcher = null;
    try
    {
      oEventDispatcher = new EventDispatcher(getJMSContext(), "topic/oracle.beam.server.event.dataobject", false, 1);
      oEventDispatcher.startup();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    Properties oProperties = new Properties();
    // The data object names and the change type travel as message properties alongside the event
    // object itself.
    oProperties.setProperty("DataObjectNames", oDataObjectDataChanged.getDataObjectsMessageProperty());
    oProperties.setProperty("DataObjectChangeType", oDataObjectDataChanged.getChangeTypeMessageProperty());
    try
    {
      oEventDispatcher.dispatchObjectEvent(oDataObjectDataChanged, oProperties);
    }
    catch(Exception oException)
    {
      oException.printStackTrace();
    } finally {
      try
      {
        oEventDispatcher.shutdown();
      }
      catch(Exception oException)
      {
        oException.printStackTrace();
      }
    }

  }

   /**
    * Describes the change as an INSERT carrying the object's hierarchy, a single timestamp used as
    * both creation and modification time, and each column's default value.
    */
   private static DataObjectDataChanged getDataObjectChange(DataObject in_oDataObject)
  {
    Date oModificationDate = new Date();

    DataObjectDataChanged oDataObjectDataChanged = new DataObjectDataChanged(DataObjectOperationType.INSERT, 100L, 200L);

    oDataObjectDataChanged.addDataObject(in_oDataObject.getName());
    oDataObjectDataChanged.addDataObjectChange("DATAOBJECT_HIERARCHY", null, in_oDataObject.getHierarchy());
    oDataObjectDataChanged.addDataObjectChange("DATAOBJECT_CREATED", null, oModificationDate);
    oDataObjectDataChanged.addDataObjectChange("DATAOBJECT_MODIFIED", null, oModificationDate);

    for(oracle.beam.common.model.dataobject.Column oColumn : in_oDataObject.getColumns())
    {
      oDataObjectDataChanged.addDataObjectChange(oColumn.getName(), null, oColumn.getDefaultValue());
    }

    return oDataObjectDataChanged;
  }
  /**
   * Each call builds and starts a new XA JMS context from the platform's connection factory name;
   * sendNotification calls it once per event.
   */
  private static JmsContext getJMSContext() throws Exception
  {
    PlatformContext oPlatformContext = new PlatformContext();
    JndiContext oJndiContext = new JndiContext();
    JmsContext oJmsXAContext = new JmsContext(oPlatformContext, oJndiContext, oPlatformContext.getJmsXAConnectionFactoryName(), null, null);
    oJmsXAContext.startup();

    return oJmsXAContext;
  }

   /**
    * All instances share the one session source created in the static block.
    */
   public static BeamPersistence getPersistence()
  {
    return oBeamPersistenceClient.getEjbSession();
  }


}

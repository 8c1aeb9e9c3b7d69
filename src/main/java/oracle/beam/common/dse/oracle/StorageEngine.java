/*
 * Adapts the generic dse StorageEngine to Oracle by supplying the lookups between SQL type codes,
 * Java value classes and Oracle column types, along with the 4000-character and 38-digit limits
 * and the :P<n> bind syntax. executeQuery gets a connection from the base class and may switch the
 * session's NLS language to the thread's locale. It then binds parameters and hands the
 * connection, statement and result set to a ResultSetProxy. convertSqlToBamClass and
 * convertSqlToBamValue read column metadata to pick a Java type, reversing the NUMBER(p,0) choices
 * in the class-to-column table. convertSQLToBEAMException maps Oracle error numbers to specific
 * exceptions.
 */
package oracle.beam.common.dse.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.DataObjectNotFoundException;
import oracle.beam.common.exceptions.DuplicateIndexException;
import oracle.beam.common.exceptions.InvalidUseOfClobException;
import oracle.beam.common.exceptions.UniqueConstraintViolationException;
import oracle.beam.common.logging.Log;
import oracle.beam.commonquery.execution.ResultSetProxy;
import oracle.i18n.util.LocaleMapper;

/**
 * The type tables are static and filled once in the static block, so all instances share them and
 * the getters below return those same maps.
 */
public class StorageEngine extends oracle.beam.common.dse.StorageEngine
{
  public static final String c_DatabaseProductName = "Oracle";
                              
  // Class level attributes
  private static Logger s_oLogger = Logger.getLogger( StorageEngine.class.getName() );
  
  /**
   * Reported to the base class through getMaximumStringLength and getMaximumPrecision: 4000
   * characters for VARCHAR2 and 38 digits for NUMBER.
   */
  private static final int MAXIMUM_STRING_LENGTH   = 4000;
  private static final int MAXIMUM_PRECISION       = 38;
  private static final String  c_BindIndicator     = ":P";
  private static HashMap<Integer, Class>  s_oSqlToBamTypeTable = null;
  private static HashMap<Class, String>  s_oBamToSqlTypeTable = null;
  private static HashMap<String, String> s_oFlexToSqlTypeTable = null;   
  
  /**
   * Matches one or more adjacent :P<digits> markers. Group 2 holds the digits of the last marker
   * matched, so :P12 gives 12 and :P1:P2 gives 2.
   */
  private static final Pattern c_BindPattern = Pattern.compile("(:P(\\d+))+");
  
  static
  {
    // SQL type codes 100 and 101 are Oracle's BINARY_FLOAT and BINARY_DOUBLE.
    s_oSqlToBamTypeTable = new HashMap<Integer, Class>();
    // NUMERIC and FLOAT are absent because the converters decide them from precision and scale;
    // this table is consulted only for the remaining codes.
    s_oSqlToBamTypeTable.put( new Integer(100),                           Float.class );
    s_oSqlToBamTypeTable.put( new Integer(101),                           Double.class );
    s_oSqlToBamTypeTable.put( new Integer(java.sql.Types.TIMESTAMP),    Date.class );
    s_oSqlToBamTypeTable.put( new Integer(java.sql.Types.NVARCHAR),       String.class );    
    s_oSqlToBamTypeTable.put( new Integer(java.sql.Types.LONGNVARCHAR),   String.class );    
    s_oSqlToBamTypeTable.put( new Integer(java.sql.Types.VARCHAR),        String.class );
    s_oSqlToBamTypeTable.put( new Integer(java.sql.Types.LONGVARCHAR),    String.class );        
    s_oSqlToBamTypeTable.put( new Integer(java.sql.Types.CLOB),           String.class) ;
    
    s_oBamToSqlTypeTable = new HashMap<Class, String>();    
    // Widths are chosen so that convertSqlToBamClass maps them back: NUMBER(1,0) reads as Boolean,
    // NUMBER(10,0) as Integer, NUMBER(19,0) as Long, and any other NUMBER as BigDecimal.
    s_oBamToSqlTypeTable.put(Boolean.class,    "NUMBER(1,0)"   );
    s_oBamToSqlTypeTable.put(Integer.class,    "NUMBER(10,0)"  );
    s_oBamToSqlTypeTable.put(Long.class,       "NUMBER(19,0)"  );
    s_oBamToSqlTypeTable.put(Float.class,      "FLOAT"         );
    s_oBamToSqlTypeTable.put(Double.class,     "DOUBLE PRECISION");
    s_oBamToSqlTypeTable.put(BigDecimal.class, "NUMBER"        );    
    s_oBamToSqlTypeTable.put(Date.class,       "TIMESTAMP(6)"  );
    s_oBamToSqlTypeTable.put(String.class,     "VARCHAR2"      );
    
    s_oFlexToSqlTypeTable = new HashMap<String, String>();
    // Keys are flex type names; unlike the class table, these column types carry fixed lengths, so
    // a STRING column holds at most 256 characters.
    s_oFlexToSqlTypeTable.put("STRING",        "VARCHAR2(256)"         );
    s_oFlexToSqlTypeTable.put("LONGSTRING",    "VARCHAR2(2000)"        );
    s_oFlexToSqlTypeTable.put("LONG",          "NUMBER(19,0)"          );
    s_oFlexToSqlTypeTable.put("FLOAT",         "DOUBLE PRECISION"      );
    s_oFlexToSqlTypeTable.put("DECIMAL",       "NUMBER"                );
    s_oFlexToSqlTypeTable.put("DATE",          "TIMESTAMP(6)"          );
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
  public Pattern getBindPattern()
  {
    return c_BindPattern; 
  }
  
  @Override
  public int getParmIndex(int iDefaultIndex, Matcher oMatcher)
  { 
    // The default index is ignored and the digits after :P are used instead, so :P3 yields 3.
    // Integer.parseInt throws NumberFormatException when the digits exceed int range.
    return Integer.parseInt( oMatcher.group( 2 /* the one after :P */ ) );
  }
  
  public StorageEngine( DataSource  in_oDataSource, 
                        DatabaseMetaData in_oDatabaseMetaData  ) throws Exception
  {
    super( in_oDataSource, in_oDatabaseMetaData );
  }
  
  @Override
  public oracle.beam.common.dse.QueryBuilder getQueryBuilder()
  { 
    // A new Oracle QueryBuilder bound to this engine on every call.
    return new QueryBuilder( this ); 
  } 
  
  /* ---------------------------------------------------------------------- */  
  /*  executeQuery                                                          */  
  /* ---------------------------------------------------------------------- */
  /**         
   * Executes a query that may return multiple rows and builds a result set.
   *         
   * @param  in_strQuery   The command to be executed.
   * @param  in_oParameters to bind in the prepared statement
   * @return The result set created by the query.
   */
  @Override
  public ResultSet executeQuery( String   in_strQuery,
                                 Object... in_oParameters ) throws Exception
  {
    // Declared before the try so that the catch can close whatever was opened before a failure.
    ResultSetProxy  oResultSetProxy = null;
    Connection      oConnection = null;
    PreparedStatement oPreparedStatement = null;
    ResultSet         oResultSet = null;

    // On success the connection, statement and result set stay open and are handed to the returned
    // ResultSetProxy; they are closed here only when a step fails.
    try
    {
      // Acquire a connection to the database.
      oConnection = getConnection();
      
      // address global Locale (i18n)
      if ( getThreadLocal() != null )
      { 
        // Read under the key LOCALE; a missing map or entry leaves the connection's session
        // language unchanged.
        Locale oLocale = (Locale) getThreadLocal().get( "LOCALE" );
        if ( oLocale != null )  
        {
           // Oracle's i18n LocaleMapper translates the Java locale into the Oracle language name
           // used in the NLS_LANGUAGE setting.
           String strOraLanguage = LocaleMapper.getOraLanguage( oLocale );
    
           // Set the session language to match the locale.
           StringBuilder oNLSQuery = new  StringBuilder();
           oNLSQuery.append( "ALTER SESSION SET NLS_LANGUAGE='");
           oNLSQuery.append( strOraLanguage );
           oNLSQuery.append( "'" );
    
           oPreparedStatement = oConnection.prepareStatement( oNLSQuery.toString() );
           try
           {
             // A failure here is logged at WARNING and swallowed, so the query still runs in the
             // connection's current language.
             oPreparedStatement.execute();
           }
           catch ( Exception oException )
           {
             if ( getLogger().isLoggable( Level.WARNING ) )
             {           
               getLogger().log(Level.WARNING, "Exception caught while executing ALTER SESSION command: " + 
                  Log.formatException( oException ) );
             }
           }
           finally
           {
             // The session statement is closed before oPreparedStatement is reused for the query,
             // so only the query statement reaches the proxy.
             try { oPreparedStatement.close(); } catch ( Exception oException2 ) {}
           }
        }
      }
      
      // Create a prepared statement to execute the query.
      oPreparedStatement = oConnection.prepareStatement( in_strQuery );
      
      // Assign the parameters to the prepared statment.
      for( int iParameter = 1; iParameter <= in_oParameters.length; iParameter++ )
      {
        // JDBC positions start at 1, so array element i binds to position i+1, and an empty array
        // binds nothing; a null array throws NullPointerException, which reaches the catch.
        oPreparedStatement.setObject( iParameter, in_oParameters[ iParameter - 1 ] );
      }
      
      // Execute the prepared statement.
      oResultSet = oPreparedStatement.executeQuery();
      
      /* Create the result set proxy. */
      oResultSetProxy = new ResultSetProxy( oConnection, oPreparedStatement, oResultSet);
    }
    catch ( Exception oException )
    {
      // Close any open resources.
      try { if ( oResultSet != null ) oResultSet.close(); }           catch ( Exception oException2 ) {}
      try { if ( oPreparedStatement != null ) oPreparedStatement.close(); } catch ( Exception oException2 ) {}
      // Each close has its own try, so one failing close neither skips the others nor replaces the
      // original exception; the connection goes back through the base class's closeConnection.
      try { if ( oConnection != null ) closeConnection( oConnection );     } catch ( Exception oException2 ) {}
     
      // Rethrow the exception.
      throw getBeamException( oException );
    }
    
    // Return the result set.
    return oResultSetProxy;
  }

  @Override
  public Class  convertSqlToBamClass( ResultSet in_oResultSet, int in_iColumnIndex ) throws Exception
  {
    Class   oResult = null;

    // Retrieve the column type.    
    ResultSetMetaData oResultSetMetaData = in_oResultSet.getMetaData();
    // Column indexes are 1-based, as in JDBC.
    int               iSqlType           = oResultSetMetaData.getColumnType( in_iColumnIndex );

    
    // Convert the value.
    switch ( iSqlType )
    {
      case java.sql.Types.NUMERIC:
           // Oracle reports NUMBER columns as NUMERIC. With scale 0, precision 1, 10 or 19 mirrors
           // the columns made for Boolean, Integer and Long; NUMBER(10,0) gives Integer, while
           // NUMBER(10,2) or NUMBER(12,0) gives BigDecimal.
           int iScale =  oResultSetMetaData.getScale( in_iColumnIndex );
           int iPrecision =  oResultSetMetaData.getPrecision(in_iColumnIndex);

           if(iScale==0) {
              
             switch(iPrecision)
             {
                case 1:
                    oResult = Boolean.class;
                    break;   
                case 10:
                    oResult = Integer.class;
                    break;     
                case 19:
                    oResult = Long.class;
                    break;     
                default:
                    oResult = BigDecimal.class;                        
                    break;
             }
           } else {
              oResult = BigDecimal.class;
           }
        
           break;
      case java.sql.Types.FLOAT:
           // be carefull with single float type, it may return either a BamFloat or a BamDouble, according to the precision of the db column:
           // 26 for FLOAT for example:
           iPrecision = oResultSetMetaData.getPrecision(in_iColumnIndex);
          
           // Precision 26 gives Float, and every other precision, 49 included, gives Double.
           switch(iPrecision)
           {
              case 26:
                  oResult = Float.class;
                  break;
              case 49:
                  oResult = Double.class;
                  break;
              default:
                  oResult = Double.class;
                  break;
           }

           break;
           
      // Remaining codes come from s_oSqlToBamTypeTable, and a code the table lacks, such as
      // Types.DATE, yields null.
      default:
           // Let the default system take care of the basic data types.
           oResult = getSqlToBamTypeTable().get(iSqlType);                        
           break;
    }   
    
    return oResult;
  }
  
  @Override
  public Object convertSqlToBamValue( ResultSet in_oResultSet, int in_iColumnIndex ) throws Exception
  {
    // The branches here must match convertSqlToBamClass, so that each value has the class that
    // method reports for its column.
    Object oResult = null;

    // Retrieve the column type.    
    ResultSetMetaData oResultSetMetaData = in_oResultSet.getMetaData();
    
    // Convert the value.
    switch ( oResultSetMetaData.getColumnType( in_iColumnIndex ) )
    {
      case java.sql.Types.NUMERIC:
           
           int iScale = oResultSetMetaData.getScale( in_iColumnIndex );
           int iPrecision =  oResultSetMetaData.getPrecision(in_iColumnIndex);

           if(iScale==0) {
              
                
                 switch(iPrecision)
                 {
                    case 1:
                        // The primitive getters return false or 0 for SQL NULL; the wasNull check
                        // below turns that result back into null.
                        oResult = in_oResultSet.getBoolean( in_iColumnIndex );
                        break;                    
                    case 10:
                        oResult = in_oResultSet.getInt( in_iColumnIndex );
                        break;     
                    case 19:
                        oResult = in_oResultSet.getLong( in_iColumnIndex );
                        break;     
                    default:
                        oResult = in_oResultSet.getBigDecimal( in_iColumnIndex );                        
                        break;
                 }
                  
           } else {
              
              oResult = in_oResultSet.getBigDecimal( in_iColumnIndex );
           }

           break;
      case java.sql.Types.TIMESTAMP:
           // Retrieve the date from the result set.
           Timestamp oTimestamp = in_oResultSet.getTimestamp( in_iColumnIndex );

           // Translate the date from Timestamp to Date.
           if ( oTimestamp != null )
           {
             // Millisecond time only, so the sub-millisecond digits of TIMESTAMP(6) are dropped; a
             // null Timestamp leaves oResult null.
             oResult = new java.util.Date( oTimestamp.getTime() );
           }
  
           break;
      case java.sql.Types.CLOB:
           // CLOB content is read whole as a String, matching the String entry in the type table.
           oResult = in_oResultSet.getString( in_iColumnIndex );
           break;
      case java.sql.Types.FLOAT:
           
           // be carefull with single float type, it may return either a BamFloat or a BamDouble, according to the precision of the db column:
           // 26 for FLOAT for example:
           iPrecision = oResultSetMetaData.getPrecision(in_iColumnIndex);
           
           // Same precision rule as convertSqlToBamClass: 26 reads a float and anything else reads
           // a double.
           switch(iPrecision)
           {
              case 26:
                  oResult = in_oResultSet.getFloat( in_iColumnIndex );
                  break;
              case 49:
                  oResult = in_oResultSet.getDouble( in_iColumnIndex );
                  break;
              default:
                  oResult = in_oResultSet.getDouble( in_iColumnIndex );
                  break;
           }
           
           break;
      case 100: // BINARY_FLOAT
           oResult = in_oResultSet.getFloat( in_iColumnIndex );
           break; 
      case 101: // BINARY_DOUBLE
           oResult = in_oResultSet.getDouble( in_iColumnIndex );
           break;                    
      default:
           // Any other type is returned as the driver's own object for that column.
           oResult = in_oResultSet.getObject( in_iColumnIndex );
           break;
    }
    
    // Verify that the value is not null.
    if ( oResult !=null )
    {
      // Needed because of the primitive getters: after getInt on a NULL column oResult is 0, and
      // wasNull resets it to null. wasNull refers to the last column read, so no other read may
      // come between the getter and this check.
      if ( in_oResultSet.wasNull() )
      {
        oResult = null;
      }
    }
    
    return oResult;
  }
  
  @Override
  protected BeamException convertSQLToBEAMException(SQLException in_oSQLException, String in_strTableName)
  {
    // Use a placeholder name when the table name is unknown.
    String strTableName = in_strTableName;
    // The placeholder is used only by the cases below; the default branch still receives the
    // caller's in_strTableName.
    if (strTableName == null) strTableName = "<unknown>";

        
    BeamException oReturn;

    // getErrorCode returns the Oracle error number without the ORA- prefix, so ORA-00942 arrives
    // as 942.
    switch( in_oSQLException.getErrorCode() )
    {
       case 1:

         // ORA-00001: unique constraint violated
         oReturn = new UniqueConstraintViolationException( in_oSQLException );
         break;

       case 932:
         // inconsistent datatypes: expected -got CLOB
         oReturn = new InvalidUseOfClobException( in_oSQLException);
         break;

         
       // ORA-01430; the exception carries the string ColumnAlreadyExistsInTable and the table
       // name.
       case 1430:
          // this column_name is already in the table
          oReturn = new BeamException( in_oSQLException, "ColumnAlreadyExistsInTable", strTableName );
          break;    
         
       case 942:
         /* ORA-00942: table or view does not exist */
         oReturn = new DataObjectNotFoundException( in_oSQLException, strTableName );
         break;

       // ORA-01408.
       case 1408:

         // When ORACLE raises a duplicate index exception.
         oReturn = new DuplicateIndexException( in_oSQLException );
         break;

       default:
         
         // Codes not listed fall back to the base class mapping.
         oReturn = super.convertSQLToBEAMException( in_oSQLException, in_strTableName );          
    }
    
    return oReturn;
  }



  @Override
  public String getBindIndicator( int iIndex )
  {
    // Builds the marker that c_BindPattern reads back: index 3 gives :P3, which getParmIndex
    // parses to 3. Radix 10 keeps the number in decimal.
    return c_BindIndicator + Integer.toString( iIndex, 10 );
  }
}

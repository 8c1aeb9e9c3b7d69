/*
 * Builds the javax.sql.DataSource that the storage layer uses to reach an Oracle database through
 * the thin JDBC driver, from a host, port, database name, user and password. The public
 * getDataSource hands its arguments to getOracleDataSource. That method configures an
 * OracleDataSource with implicit statement caching and registers a named connection cache in the
 * driver's JVM-wide OracleConnectionCacheManager. A second private builder configures a UCP
 * PoolDataSource from the pool-size constants instead. Both builders log the attempt at FINER and
 * success or failure at FINE, and they rethrow any exception unchanged.
 */
package oracle.beam.common.dse.oracle;

import java.util.Properties;
import java.util.logging.Level;

import javax.sql.DataSource;

import oracle.beam.common.logging.Log;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Holds no instance fields, so each call builds a new DataSource from its arguments and the static
 * settings below.
 */
public final class DataSourceFactory extends oracle.beam.common.dse.DataSourceFactory 
{
  // Oracle UCP Configuration Constants
  public static final String c_strConnectionFactoryName = "BeamConnectionFactory";
  public static final String c_strConnectionPoolName    = "BeamConnectionPool";

  /**
   * Pool sizing given to UCP by getOracleUCPDataSource: the pool opens 5 connections, keeps at
   * least 4 and grows to no more than 20.
   */
  private static final int   iInitialPoolSize             = 5;
  private static final int   iMinPoolSize                 = 4;
  private static final int   iMaxPoolSize                 = 20; 
  /**
   * UCP reads both values as seconds: idle connections are checked every 5 seconds, and one idle
   * longer than 10 seconds becomes eligible for removal.
   */
  private static final int   iTimeoutCheckInterval        = 5;
  private static final int   iInactiveConnectionTimeout   = 10;

  // Oracle connection cache configuration constants
  public  static final String c_strConnectionCacheName      = "BeamConnectionCache";
 
  /**
   * Property keys passed to OracleConnectionCacheManager.createCache; getOracleDataSource pairs
   * each key with the matching s_ value below.
   */
  private static final String c_strKeyMinLimit = "MinLimit";   
  private static final String c_strKeyMaxLimit = "MaxLimit";   
  private static final String c_strKeyInitialLimit = "InitialLimit";   
  private static final String c_strKeyMaxStatementsLimit = "MaxStatementsLimit";
  
  /**
   * Cache limits are kept as strings because they are stored in a java.util.Properties object;
   * MaxLimit is Integer.MAX_VALUE, so the cache size has no practical upper bound.
   */
  private static String s_strInitialLimit = "5";
  private static String s_strMinLimit = "10";
  private static String s_strMaxLimit = Integer.toString( Integer.MAX_VALUE );  
  /**
   * Limit on cached statements; it is turned into a string only when the cache Properties are
   * built.
   */
  private static int s_iMaxStatements = 10;
  
  
  public DataSourceFactory()
  {
    
  }
  
  /**
   * <p>Builds the DataSource used to connect to the Oracle database.
   * </p>
   */
  public DataSource getDataSource( String in_strHost, 
                                   int    in_iPort, 
                                   String in_strDatabaseName, 
                                   String in_strUsername, 
                                   char[] in_aPassword) throws Exception 
  {
     // Arguments pass through unchanged, and any exception from the builder reaches the caller as
     // thrown.
     return getOracleDataSource( in_strHost, in_iPort, in_strDatabaseName, in_strUsername, in_aPassword);
  }

  /**
   * Builds a UCP PoolDataSource that takes its physical connections from OracleDataSource, is
   * named c_strConnectionPoolName and is sized by the i* constants.
   */
  private DataSource getOracleUCPDataSource( String in_strHost, 
                                             int    in_iPort, 
                                             String in_strDatabaseName, 
                                             String in_strUsername, 
                                             char[] in_aPassword) throws Exception 
  {
    PoolDataSource oDataSource= null;
    // Thin-driver URL in host:port:name form; host db1, port 1521 and name ORCL give
    // jdbc:oracle:thin:@db1:1521:ORCL. It is built before the try so that the catch and finally
    // blocks can log it.
    String strURL = "jdbc:oracle:thin:@" + in_strHost + ":" +  in_iPort + ":" + 
                    in_strDatabaseName;
    try
    {
      // The isLoggable guard avoids building the message string when FINER is off.
      if ( getLogger().isLoggable(Level.FINER) )
      {
        getLogger().log( Level.FINER, Log.tid() + "oracle.DataSourceFactory.getDataSource(): " +
                               "Attempting to construct Oracle UCP DataSource for: " + strURL );        
      }

      oDataSource = PoolDataSourceFactory.getPoolDataSource();
      // UCP creates its physical connections through the class named here, so it must name a JDBC
      // DataSource implementation.
      oDataSource.setConnectionFactoryClassName( OracleDataSource.class.getName() );
   
      oDataSource.setURL( strURL );
      oDataSource.setUser( in_strUsername );
      // The char array is copied into a String because the setter takes a String.
      oDataSource.setPassword( new String(in_aPassword) );
      oDataSource.setConnectionPoolName( c_strConnectionPoolName );
      oDataSource.setInitialPoolSize( iInitialPoolSize );
      oDataSource.setMinPoolSize( iMinPoolSize );
      oDataSource.setMaxPoolSize( iMaxPoolSize );
      oDataSource.setTimeoutCheckInterval( iTimeoutCheckInterval );
      oDataSource.setInactiveConnectionTimeout( iInactiveConnectionTimeout );
      
      if ( getLogger().isLoggable(Level.FINE) )
      {
        getLogger().log( Level.FINE, Log.tid() + "oracle.DataSourceFactory.getDataSource(): " +
                               "Oracle UCP DataSource successfully constructed for: " + strURL );        
      }
    }
    catch ( Exception oException )
    {
      if ( getLogger().isLoggable(Level.FINE) )
      {
        getLogger().log( Level.FINE, Log.tid() + "oracle.DataSourceFactory.getDataSource(): " +
                               "Failed to construct Oracle UCP DataSource for: " + strURL );        
      }
    
      // Rethrown unchanged; the finally block still logs completion before the exception
      // propagates.
      throw oException;
    }
    finally
    {
      if ( getLogger().isLoggable(Level.FINER) )
      {
        getLogger().log( Level.FINER, Log.tid() + "oracle.DataSourceFactory.getDataSource(): " +
                               "Completed attempt to construct Oracle UCP DataSource for: " + strURL );        
      }
    }
    
    return oDataSource;
  }
  
  private DataSource getOracleDataSource( String in_strHost, 
                                          int    in_iPort, 
                                          String in_strDatabaseName, 
                                          String in_strUsername, 
                                          char[] in_aPassword) throws Exception 
  {
    // Constructed outside the try, so a failure in the constructor is not logged by the catch
    // below.
    OracleDataSource oDataSource= new OracleDataSource();
    String strURL = "jdbc:oracle:thin:@" + in_strHost + ":" +  in_iPort + ":" + 
                    in_strDatabaseName;
    try
    {
      if ( getLogger().isLoggable(Level.FINER) )
      {
        getLogger().log( Level.FINER, Log.tid() + "oracle.DataSourceFactory.getDataSource(): " +
                               "Attempting to construct Oracle DataSource for: " + strURL );        
      }

      oDataSource.setUser( in_strUsername );
      oDataSource.setPassword( new String(in_aPassword) );
      oDataSource.setURL( strURL );
      // Caching must be enabled and the cache named before createCache receives this data source;
      // implicit caching turns on the per-connection statement cache bounded by
      // MaxStatementsLimit.
      oDataSource.setConnectionCachingEnabled( true) ;
      oDataSource.setConnectionCacheName( DataSourceFactory.c_strConnectionCacheName );
      oDataSource.setImplicitCachingEnabled( true) ;
      
      // OracleDataSource.setConnectionProperties(Properties) to set the value
      // of the defaultRowPrefetch property of the Oracle database.
      Properties oProps = new Properties();
      // Each connection fetches 50 rows per round trip.
      oProps.put( "defaultRowPrefetch", "50" );
      oDataSource.setConnectionProperties( oProps );
      
      // A second Properties object, for the cache rather than the connections: with the static
      // values the cache starts with 5 connections, keeps at least 10 and may grow to
      // Integer.MAX_VALUE.
      Properties oProperties = new Properties();
      oProperties.put(DataSourceFactory.c_strKeyInitialLimit,DataSourceFactory.s_strInitialLimit);
      oProperties.put(DataSourceFactory.c_strKeyMinLimit,DataSourceFactory.s_strMinLimit);
      oProperties.put(DataSourceFactory.c_strKeyMaxLimit,DataSourceFactory.s_strMaxLimit);
      oProperties.put(DataSourceFactory.c_strKeyMaxStatementsLimit, String.valueOf(s_iMaxStatements));
             
      // Create the Cache
      OracleConnectionCacheManager oOracleConnectionCacheManager = 
         OracleConnectionCacheManager.getConnectionCacheManagerInstance();

      // If the cache exists, remove it.
      if( oOracleConnectionCacheManager.existsCache( DataSourceFactory.c_strConnectionCacheName ))
      {
         // The cache manager is shared across the JVM, so a cache left under this name by an
         // earlier call is removed first; createCache then receives a name that is not in use.
         oOracleConnectionCacheManager.removeCache( DataSourceFactory.c_strConnectionCacheName, 0);
      }
    
      // Registers the cache under c_strConnectionCacheName; connections later taken from
      // oDataSource are served from it.
      oOracleConnectionCacheManager.createCache( DataSourceFactory.c_strConnectionCacheName, 
                                                 oDataSource, oProperties);
      
      if ( getLogger().isLoggable(Level.FINE) )
      {
        getLogger().log( Level.FINE, Log.tid() + "oracle.DataSourceFactory.getDataSource(): " +
                               "Oracle DataSource successfully constructed for: " + strURL );        
      }
    }
    catch ( Exception oException )
    {
      if ( getLogger().isLoggable(Level.FINE) )
      {
        getLogger().log( Level.FINE, Log.tid() + "oracle.DataSourceFactory.getDataSource(): " +
                               "Failed to construct Oracle DataSource for: " + strURL );        
      }
    
      throw oException;
    }
    finally
    {
      if ( getLogger().isLoggable(Level.FINER) )
      {
        getLogger().log( Level.FINER, Log.tid() + "oracle.DataSourceFactory.getDataSource(): " +
                               "Completed attempt to construct Oracle DataSource for: " + strURL );        
      }
    }
    
    // Callers obtain connections through this object, which the cache manager also references.
    return oDataSource;
  }

}

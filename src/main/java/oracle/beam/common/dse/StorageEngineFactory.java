package oracle.beam.common.dse;

import java.sql.Connection;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.logging.Log;

/**
 * The storage engine factory utility class provides a simplified access point to instantiating 
 * StorageEngine objects.
 * <P>
 * See {@link oracle.beam.common.dse.DataSourceFactory} for details on how the data source is obtained.
 * </P>
 * <P>This class is thread-safe.</P> 
 */
public final class StorageEngineFactory 
{
  private static java.util.logging.Logger s_oLogger              = 
                                              java.util.logging.Logger.getLogger(oracle.beam.common.dse.StorageEngineFactory.class.getName());

  // Default instantiated StorageEngine constructed during startup
  //
  private static StorageEngine            s_oDefaultStorageEngine = null;

  // Flag used to prevent double startup/shutdown
  //
  private static boolean                  s_bStarted              = false;
  /**
   * Read under the factory lock, the same lock startup and shutdown hold while changing the flag.
   */
  public static boolean isStarted()
  { 
    synchronized (s_oFactoryLock)
    {
      return s_bStarted; 
    }
  }

  // Flag to determine if default storage engine instantiated
  //
  public static boolean haveInstance()
  { synchronized (s_oFactoryLock)
    { return (s_oDefaultStorageEngine != null); } }


  // Factory synchronization lock
  //
  private static Object                 s_oFactoryLock          = new Object();



  /**
   * Private constructor prevents instantiation.
   */
  private StorageEngineFactory() 
  {}


  /*---  lifecycle methods ---------------------------------------------------------------------------*/


  /**
   * Starts the default storage engine using the data source provided by the DataSourceFactory.
   */
  public static void startup() throws Exception {
      
    // Java monitors are reentrant, so the nested startup(DataSource) call can take this lock
    // again. The flag is checked first so a started factory never looks up a data source.
    synchronized(s_oFactoryLock) {

      if (!s_bStarted)
      {
          // create/startup default storage engine
          //
          DataSourceFactory             oDataSourceFactory  = new DataSourceFactory();
          javax.sql.DataSource          oDataSource         = oDataSourceFactory.getDataSource();

          startup(oDataSource);
      }
    }
  }


  /**
   * Creates and starts the default storage engine using the provided datasource, unless the
   * factory is already started.
   */
  public static void startup(javax.sql.DataSource in_oDataSource) throws Exception
  {
    synchronized (s_oFactoryLock)
    {
      // Check for double startup
      //
      if (!s_bStarted)
      {
        // The engine is assigned before it starts, but all under the lock, so getInstance never
        // sees one that failed. The flag is set only after startup and the INFO message succeed;
        // on failure the engine is dropped, the flag stays false, and startup can be retried.
        try
        {
          // Get storage engine for data source
          //
          s_oDefaultStorageEngine = StorageEngineFactory.getStorageEngine(in_oDataSource);

          // Now startup new storage engine
          //
          s_oDefaultStorageEngine.startup();

          // Log new provider
          //
          if (s_oLogger.isLoggable(java.util.logging.Level.INFO))
          s_oLogger.log(java.util.logging.Level.INFO, 
                        Log.tid() +
                        oracle.beam.common.resources.Resource.getString(
                                                                   "BeamServer",
                                                                   "DefaultStorageEngineEstablished",
                                                                   new Object[] {s_oDefaultStorageEngine.getDatabaseDescription()}));

          // Mark storage engine factory started
          //
          s_bStarted = true;

        } catch (Exception oException) {

          // Null Storage engine on startup failure
          //
          s_oDefaultStorageEngine = null;

          // Re-throw exception
          //
          throw new BeamException(oException, 
                                  "StorageEngineFactoryStartFailed",
                                  new java.io.Serializable[] { });
        }
      }
    }
  }


  /**
   * Closes the existing storage engine.
   */
  public static void shutdown() throws Exception
  {
    synchronized (s_oFactoryLock)
    {
      // Calling shutdown before startup, or twice, does nothing.
      if (s_bStarted)
      {
        // Attempt to shutdown default storage engine
        //
        try 
        {
          if (s_oDefaultStorageEngine != null)
          {
            // Remember current storage engine then null
            // reference before we do the shutdown
            //
            StorageEngine   oStorageEngine        = s_oDefaultStorageEngine;
            // The reference is cleared before the engine shuts down, so getInstance already fails
            // even if that shutdown throws. Such a failure is logged at SEVERE, not thrown, and
            // the flag still goes false.
            s_oDefaultStorageEngine               = null;
    
            // Shutdown storage engine
            //
            oStorageEngine.shutdown();
          }
        } catch (Exception oException) {
    
          // Swallow any exceptions that occur during engine shutdown by logging them
          //
          if (s_oLogger.isLoggable(java.util.logging.Level.SEVERE))
          s_oLogger.log(java.util.logging.Level.SEVERE, 
                        Log.tid() +
                        Log.getExceptionLogMessage(
                                                   oException, 
                                                   "StorageEngineFactory.shutdown", 
                                                   new Object[] {}));
        }
        
        // Mark storage engine factory stopped
        //
        s_bStarted = false;
      }
    }
  }
  


  /*---  construction/destruction methods ------------------------------------------------------------*/


  /**
   * Returns the default storage engine or throws a BeamException if not defined.
   */
  public static StorageEngine getInstance() throws BeamException
  {
    synchronized (s_oFactoryLock)
    {
      // Null before the first successful startup and after shutdown.
      if (s_oDefaultStorageEngine == null) {
        throw new BeamException(
          "NoDefaultStorageEngine",
          new java.io.Serializable[] {});
      }
      return s_oDefaultStorageEngine;
    }
  }


  /**
   * Returns a new storage engine instance using the data source provided by the DataSourceFactory.
   * <P>
   * Any exisiting factory instance is not affected by this call.
   * </P>
   */
  public static StorageEngine getStorageEngine() throws Exception
  { 
    // create instance of data source factory
    //
    DataSourceFactory             oDataSourceFactory;

    // Each call builds a new engine. Nothing is stored as the default, and the factory lock is not
    // taken.
    oDataSourceFactory = new DataSourceFactory();

    // get data source
    //
    javax.sql.DataSource      oDataSource;

    oDataSource = oDataSourceFactory.getDataSource();

    // pass call off to implmentation method for better code reuse
    //
    return getStorageEngine(oDataSource);
  }
  

  /**
   * Returns a new storage engine instance using the provided JNDIName to perform the lookup
   * in JNDI.
   * <P>
   * Any exisiting factory instance is not affected by this call.
   * </P>
   */
  public static StorageEngine getStorageEngine(String in_strJNDIName) throws Exception 
  {
      // create instance of data source factory
      //
      DataSourceFactory             oDataSourceFactory;

      oDataSourceFactory = new DataSourceFactory();

      // get data source
      //
      javax.sql.DataSource      oDataSource;

      oDataSource = oDataSourceFactory.getDataSource(in_strJNDIName);

      // pass call off to implmentation method for better code reuse
      //
      return getStorageEngine(oDataSource);
  }


  /**
   * Return a new storage engine instance matching the database product of the provided
   * data source.
   */
  public static StorageEngine getStorageEngine(javax.sql.DataSource in_oDataSource) throws Exception
  {
    StorageEngine           oStorageEngine = null;

    try
    {
      // This connection is opened only to read metadata and is closed in the finally below before
      // the engine is returned. The engine constructors copy what they need.
      Connection oConnection = in_oDataSource.getConnection();

      try
      {
          java.sql.DatabaseMetaData oDatabaseMetaData = oConnection.getMetaData();
          if (oDatabaseMetaData == null)
          {
            throw new BeamException(
              "NoDatabaseMetadata", 
              new java.io.Serializable[] { });
          }

          // The checks run Oracle, DB2, SQL Server, then Spark, and the first match wins, so a
          // name containing both "Oracle" and "Spark" gets the Oracle engine. A null name makes
          // contains throw.
          String          strDatabaseProductName      = oDatabaseMetaData.getDatabaseProductName();

          // Create a storage engine for {@link oracle.beam.common.dse.oracle.StorageEngine}
          //
          if (isOracle(strDatabaseProductName))
          {
              oStorageEngine =  new oracle.beam.common.dse.oracle.StorageEngine(in_oDataSource, 
                                                                                oDatabaseMetaData);
          }
          else // Create a storage engine for {@link oracle.beam.common.dse.db2.StorageEngine}
          if (isDB2(strDatabaseProductName))
          {
              oStorageEngine =  new oracle.beam.common.dse.db2.StorageEngine(in_oDataSource, 
                                                                             oDatabaseMetaData);
          }
          else // Create a storage engine for {@link oracle.beam.common.dse.sqlserver.StorageEngine}
          if (isSQLServer(strDatabaseProductName))
          {
              oStorageEngine =  new oracle.beam.common.dse.sqlserver.StorageEngine(in_oDataSource, 
                                                                                   oDatabaseMetaData);

          } else { // determine if this is a SPARK instance

            if (isSpark(strDatabaseProductName)) {

              oStorageEngine = new oracle.beam.common.dse.spark.StorageEngine(in_oDataSource, 
                                                                              oDatabaseMetaData);

            } else {

              throw new BeamException(
                "UnsupportedDatabase", 
                new java.io.Serializable[] { strDatabaseProductName });
            }
          }

          // Logging
          //
          if (s_oLogger.isLoggable(java.util.logging.Level.INFO))
          s_oLogger.log(java.util.logging.Level.INFO, 
                        Log.tid() +
                        oracle.beam.common.resources.Resource.getString(
                                                                  "BeamServer",
                                                                  "StorageEngineEstablished",
                                                                  new Object[] { oStorageEngine.getDatabaseDescription() }
                                                                 ));
      }
      finally
      {
        oConnection.close();
      }

    } catch (Exception oException) {

      // Every failure, including NoDatabaseMetadata and UnsupportedDatabase raised above, is
      // wrapped once more as StorageEngineInstantiateFailed with the original as cause.
      throw new BeamException(
                  oException, 
                  "StorageEngineInstantiateFailed", 
                  new java.io.Serializable[] { });
    }

    return oStorageEngine;
  }

  /** Determine if this is an Oracle instance
   */ 
  private static boolean isOracle(String in_strDatabaseProductName)
    throws Exception
  {
    boolean     bResult     = true;


    // This is a case-sensitive substring test, so "oracle" in lower case does not match.
    if (!in_strDatabaseProductName.contains(
      "Oracle")) 
    {
      bResult = false;
    }

    return bResult;
  }
  
  /** Determine if this is a SPARK instance
   */ 
  private static boolean isSpark(String in_strDatabaseProductName)
    throws Exception
  {
    boolean     bResult     = true;


    if (!in_strDatabaseProductName.contains(
      "Spark")) 
    {
      bResult = false;
    }

    return bResult;
  }

  /** Determine if this is a DB/2 instance
   */ 
  private static boolean isDB2(String in_strDatabaseProductName)
    throws Exception
  {
    boolean     bResult     = true;


    if (!in_strDatabaseProductName.contains(
      "DB2")) 
    {
      bResult = false;
    }

    return bResult;
  }

  /** Determine if this is a Microsoft SQL Server instance
   */ 
  private static boolean isSQLServer(String in_strDatabaseProductName)
    throws Exception
  {
    boolean     bResult     = true;


    // The whole phrase must appear, matched case-sensitively.
    if (!in_strDatabaseProductName.contains(
      "Microsoft SQL Server")) 
    {
      bResult = false;
    }

    return bResult;
  }
  
}

/*
 * Looks up JDBC DataSources through JNDI. The no-argument getDataSource passes a fixed default
 * name to the named lookup. That lookup opens an InitialContext, checks the type of the bound
 * object and closes the context. It logs progress at FINER and FINE and failures at SEVERE, then
 * rethrows them. The host and port overload always throws.
 */
package oracle.beam.common.dse;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.logging.Log;
import oracle.beam.common.resources.Resource;

/**
 * Obtains DataSources by JNDI lookup.
 */
public class  DataSourceFactory {
  // The logger to be used by this class:
  private static Logger s_oLogger = Logger.getLogger(DataSourceFactory.class.getName());
  /**
   * Default JNDI name used by getDataSource().
   */
  private static final String c_strBeamDataSource = "java:/app/jdbc/BeamDataSourceJTA";

  /**
   * Protected, so a subclass can supply a different logger.
   */
  protected Logger getLogger() {
    return s_oLogger;
  }

  public DataSourceFactory () {
    super();
  }

  // Obtain the pre-configured "default" DataSource:
  public DataSource getDataSource() throws Exception {
    return getDataSource(c_strBeamDataSource);
  }

  // Obtain a specific named Beam DataSource:
  public DataSource getDataSource(String in_strJNDIName) throws Exception {
    // The method either returns a DataSource or throws, so this null is never returned.
    DataSource oDataSource = null;
    if (getLogger().isLoggable(Level.FINER)) {
      getLogger().log(Level.FINER, Log.tid() + "Attempting to obtain DataSource named: " + in_strJNDIName + ".");
    }
    try {
      InitialContext oInitialContext = new InitialContext();
      try {
        // err on the side of caution but at least do a basic class test
        // check if data source is accessible
        Object oObject = oInitialContext.lookup(in_strJNDIName);
        // A null lookup result also fails this test and ends in the exception below.
        if (oObject instanceof DataSource) {
          oDataSource = (DataSource) oObject;
          if (getLogger().isLoggable(Level.FINE)) {
            getLogger().log(Level.FINE, Log.tid() + "Successfully obtained DataSource named: " + in_strJNDIName + ".");
          }
        } else {
          // Thrown inside the outer try, so it is logged by the catch before reaching the caller.
          throw new BeamException("CannotFindDataSource", new Serializable[] {in_strJNDIName});
        }
      } finally {
        // Closing here runs before the outer catch, so a failure to close is also logged and
        // rethrown.
        oInitialContext.close();
      }
    } catch (Exception oException) {
      if (getLogger().isLoggable(Level.SEVERE)) {
        getLogger().log(Level.SEVERE, Log.tid() +
              Resource.getString("BeamServer", "DataSourceInstantiateFailed", new Object[0]) +
              " " + Log.getExceptionLogMessage(oException,
                                               "DataSourceFactory.getDataSource",
                                               new Object[] {in_strJNDIName}));
      }
      // The same exception is rethrown after logging and is not wrapped.
      throw oException;
    } finally {
      // Runs on both success and failure, so each attempt logs a completion line at FINER.
      if (getLogger().isLoggable(Level.FINER)) {
        getLogger().log(Level.FINER, Log.tid() + "Completed attempt to obtain DataSource named: " + in_strJNDIName);
      }
    }
    return oDataSource;
  }

  // Direct connections are not supported:
  public DataSource getDataSource(String in_strHost,
                                  int    in_iPort,
                                  String in_strDatabaseName,
                                  String in_strUsername,
                                  char[] in_aPassword) throws Exception {
    // Always fails, naming this method's signature in the exception arguments.
    throw new BeamException("MethodNotImplemented",
                            new Serializable[] {"DataSourceFactory.getDataSource(Host,Port,DatabaseName,Username,Password)"});
  }
}

package oracle.beam.commonquery.execution.bi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Locale;

import oracle.beam.BeamProperties;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.modifier.IModifier;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.common.security.SecurityUtils;
import oracle.beam.commonquery.ConnectionParam;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryMetaData;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.execution.AbstractCQLQueryDriver;
import oracle.beam.commonquery.execution.QueryMetaDataImpl;
import oracle.beam.commonquery.execution.ResultSetProxy;
import oracle.beam.commonquery.execution.SQLQueryExecutor;
import oracle.beam.commonquery.execution.bi.connectionPool.BIConnectionPool;
import oracle.beam.commonquery.model.modifier.QueryModelImpl;

/**
 * Implementation of the QueryExecutor. Uses the provided QueryBuilder to build SQL query and execute the SQL query and the CQL queries against the BI Server
 *
 */
public class QueryExecutorImpl extends AbstractCQLQueryDriver implements SQLQueryExecutor {

    // n-tier mode for normal SQL query
    private static final ThreadLocal<ConnectionParam> s_connParams = new ThreadLocal<ConnectionParam>() {
          // Parameters are per thread and shared by every instance on that thread; a thread that
          // never set them gets null and uses the BeamProperties defaults.
          protected ConnectionParam initialValue() {
        return null;
    }};

    /**
     * One pool per executor; every JDBC connection below comes from it.
     */
    BIConnectionPool pool = new BIConnectionPool();

    /**
     * Construct a QueryExecutorImpl instance.
     * @param qb QueryBuilder instance.
     */
    public QueryExecutorImpl(QueryBuilder qb) {
        super(qb);
    }

    /**
     * Set the connection parameters required to get connection for execution. Use the jdbc connection properties for n-tier SQL query
     * @param cparams Provided connection properties required by jdbc connection. Depending
     * on type of connection, may contain "password", "host", "port", "cq.connectionpool"
     */
    public void setConnectionParams(ConnectionParam cparams) {
        // Affects only the calling thread; passing null goes back to the BeamProperties defaults.
        s_connParams.set(cparams);
    }

    /**
     * Get the BI/n-tier Connection object.
     * @param oLocale Locale whose language is used for the connection; English if null
     * @return {@link Connection} instance from the BI/n-tier
     * @throws SQLException
     */
    private Connection getJDBCConnection(Locale oLocale) throws SQLException{

        String host;
        String port;
        String username;
        String password;
        String impersonate;
        // Language used when no locale is given.
        String locale = "en";

        // get the locally defined connection properties. If provided then the n-tier connectivity

        ConnectionParam cparams = s_connParams.get();
        // Without parameters, server settings come from BeamProperties and the current user is
        // impersonated. With parameters, all five values are read from them, and a missing key
        // gives null, not a default.
        if (cparams==null) {
            // normal query without n-tier connectivity
            host = BeamProperties.getProperty("biserver.host", "localhost");
            port = BeamProperties.getProperty("biserver.jdbc.port", "9703");
            username = BeamProperties.getProperty("biserver.impersonated.user", "weblogic");
            password = BeamProperties.getProperty("biserver.impersonated.user.password");
            impersonate = SecurityUtils.getCurrentUserName();
        } else {
            host = (String)cparams.getParameter("host");
            port = (String)cparams.getParameter("port");
            username = (String)cparams.getParameter("username");
            password = (String)cparams.getParameter("password");
            impersonate = (String)cparams.getParameter("impersonate");
        }

         if (oLocale != null) {
             // Only the language is passed; for example, Locale.CANADA_FRENCH gives "fr".
             locale=oLocale.getLanguage();
         }

        return pool.getConnection(host, port, username, password,impersonate,locale);
    }


    /**
     * Get the Connection Pool name that is used to register query to the CQLEngine
     * @return String Fully qualified name of the connection pool
     */
    private String getCQPool() {

        String cqpool;

        // get the locally defined connection properties. If provided then the n-tier connectivity
        ConnectionParam cparams = s_connParams.get();
        if (cparams==null) {
            // Same rule as for the JDBC settings: an explicit parameter set never falls back to
            // the property.
            cqpool = BeamProperties.getProperty("biserver.cq.connection", "CQ.cqservice");
        } else {
            cqpool = (String)cparams.getParameter("cq.connectionpool");
        }
        return cqpool;
    }

    /**
     * Gets the non-CQ related connection
     * @return Connection
     * @throws BeamException
     */
    public oracle.beam.commonquery.Connection getConnection() throws BeamException{

        try {
            // A null locale means the connection uses "en".
            Connection conn = getJDBCConnection(null);
            return new ConnectionImpl(conn, queryBuilder);
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Obtain query metadata by preparing the SQL query on a JDBC connection
     * @param model {@link QueryModel} from the query factory
     * @return Query metadata object
     * @throws BeamException
     */
    public QueryMetaData getQueryMetadata(QueryModel model) throws BeamException{
        String query = queryBuilder.getSQL(model);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSetMetaData rsmeta = null;
        try {
            conn = getJDBCConnection(null);
            // The statement is only prepared, never executed; per JDBC, getMetaData may return
            // null when the driver cannot describe the columns in advance.
            stmt = conn.prepareStatement(query);
            rsmeta = stmt.getMetaData();
        } catch (SQLException e) {
            // Partial resources are released here on failure; on success, ownership of conn and
            // stmt passes to QueryMetaDataImpl.close().
            closeResources(conn, stmt, null);
            throw wrapException(e);
        }
        return new QueryMetaDataImpl(conn, stmt, rsmeta);
    }


    public ResultSet executeQuery(QueryModel model) throws BeamException {
        String query = queryBuilder.getSQL(model);

        // The model must be a QueryModelImpl and any modifier a Modifier, or a ClassCastException
        // results; a null modifier means no locale, so "en".
        QueryModelImpl oQueryModel = (QueryModelImpl)model;
        IModifier oIModifier = oQueryModel.getModifier();
        Locale oLocale = null;
        if (oIModifier != null) {
            Modifier oModifier = (Modifier)oIModifier;
            oLocale = oModifier.getLocale();
        }

        return executeQuery(oLocale, query);
    }


    public ResultSet executeQuery(QueryModel model, Object... args) throws BeamException {
        String query = queryBuilder.getSQL(model);
 
        QueryModelImpl oQueryModel = (QueryModelImpl)model;
        IModifier oIModifier = oQueryModel.getModifier();
        Locale oLocale = null;
        if (oIModifier != null) {
            Modifier oModifier = (Modifier)oIModifier;
            oLocale = oModifier.getLocale();
        }
        return executeQuery(oLocale, query, args);
    }
    
    public int executeNonQuery(String in_strStatement, Object... in_oArgs) throws BeamException {
        throw new BeamException("MethodNotImplemented", new Serializable [] { "SQLQueryExecutor.executeNonQuery" });
    }

    /**
     * Execute a query against the BI Server or in n-tier mode
     * @param query
     * @return Query results
     * @throws BeamException
     */
    private ResultSet executeQuery(Locale oLocale, String query) throws BeamException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getJDBCConnection(oLocale);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            // On success, the connection, statement and result set go to ResultSetProxy and are
            // not closed here.
            return new ResultSetProxy(conn, stmt, rs);
        } catch (SQLException e) {
            closeResources(conn, stmt, rs);
            throw wrapException(e);
        }
    }
    
    private ResultSet executeQuery(Locale oLocale, String query, Object... args) throws BeamException {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getJDBCConnection(oLocale);
            PreparedStatement pstmt = conn.prepareStatement(query);
            stmt = pstmt;
            
            // Placeholders are 1-based, so args[0] binds the first one. Date and Timestamp are the
            // java.sql types; anything else, null included, goes through setObject.
            for (int j = 1; j <= args.length; j++) {
              Object arg = args[j-1];
              if (arg instanceof Date)
                pstmt.setDate(j, (Date)arg);
              else if (arg instanceof Timestamp)
                pstmt.setTimestamp(j, (Timestamp)arg);
              else if (arg instanceof Integer)
                pstmt.setInt(j, (Integer)arg);
              else if (arg instanceof Long)
                pstmt.setLong(j, (Long)arg);
              else if (arg instanceof String)
                pstmt.setString(j, (String)arg);
              else
                pstmt.setObject(j, arg);
            }
            
            rs = pstmt.executeQuery();
            return new ResultSetProxy(conn, stmt, rs);
        } catch (SQLException e) {
            closeResources(conn, stmt, rs);
            throw wrapException(e);
        }
    }

    /**
     * Execute the CQL DDL through the CQ physical connection pool
     *
     */
    protected void registerDDL(String query) throws BeamException {
        // execute query by the appropriate connection
        String cqpool = getCQPool();

        // With the default pool this gives "execute physical connection pool CQ.cqservice "
        // followed by the DDL.
        String q = "execute physical connection pool "+cqpool+" "+query;

        // Runs without a locale; the result is closed at once because only success or failure
        // matters.
        ResultSet rs = executeQuery(null, q );
        try {
            rs.close();
        } catch (SQLException e) {
            throw wrapException(e);
        }
    }

    /**
     * Wraps a SQLException in a BeamException
     * @param e SQLException to be wrapped
     * @return BeamException
     */
    private BeamException wrapException(SQLException e) {
        // Every SQL failure becomes CommonQueryException with the SQLException kept as its cause.
        return new BeamException(e, "CommonQueryException", new Serializable[0]);
    }

    /**
     * Closes any or all resources used in execution
     * @param conn Connection to be closed
     * @param stmt Statement to be closed
     * @param rs ResultSet to be closed
     */
    private void closeResources(Connection conn, Statement stmt, ResultSet rs) {
        // Closes in reverse order of creation; close errors are dropped so the caller sees the
        // original SQLException.
        if (rs != null) {
            try { rs.close(); } catch (SQLException e) {}
        }
        if (stmt != null) {
            try { stmt.close(); } catch (SQLException e) {}
        }
        if (conn != null) {
            try { conn.close(); } catch (SQLException e) {}
        }
    }
}

/*
 * Keeps a list of reusable JDBC connections to a BI server, matched by host, port, user, password,
 * impersonation and locale. getConnection returns a matching entry whose lease succeeds, or opens
 * and leases a new one through DriverManager, and returnConnection ends the lease so a later call
 * can reuse it. A daemon reaper thread wakes every check_duration milliseconds and calls
 * reapConnections. Every public method is synchronized on the pool, so the reaper and callers
 * never change the list at the same time.
 */
package oracle.beam.commonquery.execution.bi.connectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BIConnectionPool {
    private static Logger logger = Logger.getLogger(BIConnectionPool.class.getName());

    static {
        try {
            // Loading the driver class lets DriverManager find it for the jdbc:oraclebi URL; a
            // failure is only logged, so the pool is still built.
            Class.forName("oracle.bi.jdbc.AnaJdbcDriver");
        } catch (Exception se) {
            logger.severe("Failed to register oracle.bi.jdbc.AnaJdbcDriver");
        }
    }

    
    private final long timeout = 60000; // close the connection if not used for
                                        // 1 minute
    final long check_duration = 300000; // Runs every 5 minutes to check for
                                        // unused connections
    private List<BIConnection> connections;
    private ConnectionReaper reaper;
    /**
     * Only sets the initial capacity of the list; getConnection adds new entries without checking
     * a count.
     */
    private final int poolsize = 10;

    public BIConnectionPool() {
        connections = new ArrayList<BIConnection>(poolsize);
        reaper = new ConnectionReaper();
        // Daemon status means the endless reaper loop does not keep the JVM from exiting.
        reaper.setDaemon(true);
        reaper.start();
    }

    public synchronized void reapConnections() {
        // Connections last used before this instant, for example more than 60000 ms ago, count as
        // stale.
        long stale = System.currentTimeMillis() - timeout;
        Iterator<BIConnection> connlist = connections.iterator();

        while (connlist.hasNext()) {
            BIConnection conn = connlist.next();

            // An entry is dropped only when all three conditions hold: it is in use, it is stale,
            // and validate fails; every other entry stays.
            if (conn.inUse() && stale > conn.getLastUse() && !conn.validate()) {
                connlist.remove();
            }
        }
    }

    public synchronized void closeConnections() {
        Iterator<BIConnection> connlist = connections.iterator();
        while (connlist.hasNext()) {
            connlist.remove();
        }
    }

    public synchronized Connection getConnection(String host, String port,
            String username, String password, String impersonate, String locale)
            throws SQLException {
        // Finding an earlier fetched connection ( which can be reused ) ?
        // Check both inUse and params
        BIConnection wanted = new BIConnection(host, port, username, password,
                impersonate, locale, null, null);
        // The first entry equal to the probe whose lease succeeds is returned; lease is tried only
        // on entries that are equal to the probe.
        for (BIConnection c : connections) {
            if (wanted.equals(c) && c.lease())
                return c;
        }

        BIConnection conn = null;
        try {
            String url = "jdbc:oraclebi://" + host + ":" + port + "/";
            Properties p = new Properties();
            p.put("USER", username);
            p.put("password", password);
            // A null or empty impersonation or locale leaves that property unset.
            if (impersonate != null && impersonate.length() > 0)
                p.put("IMPERSONATE", impersonate);
            if (locale != null && locale.length() > 0) {
                p.put("NQ_SESSION.WEBLANGUAGE", locale);
            }
            if (logger.isLoggable(Level.FINE)) {
                String message = String.format("Connecting to BI %s:%s user=%s(%s)\n", 
                                                host, port, username, impersonate);
                logger.fine(message);
            }
            Connection rconn = DriverManager.getConnection(url, p);
            conn = new BIConnection(host, port, username, password, impersonate,
                    locale, rconn, this);
            if (logger.isLoggable(Level.FINE)) {
                String message = String.format("connection : %s",
                                               rconn.toString());
                logger.fine(message);
            }
        } catch (SQLException se) {
            String message = String.format("Error while establishing connection to BI host=%s port=%s user=%s\n%s", 
                                            host, port, username, se.toString());
            logger.severe(message);
            // The failure is logged and rethrown, and nothing is added to the list.
            throw se;
        }
        // The new connection is leased before it is added, like a reused entry, so the caller
        // holds it until returnConnection.
        conn.lease();
        connections.add(conn);
        return conn;
    }

    public synchronized void returnConnection(BIConnection conn) {
        conn.expireLease();
    }

    class ConnectionReaper extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    sleep(check_duration);
                } catch (InterruptedException e) {
                    return;
                }
                reapConnections();
            }
        }
    }

}

// Stand-in for Oracle's Universal Connection Pool data source interface (oracle.ucp.jdbc.PoolDataSource); not the
// vendor's code.
package oracle.ucp.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Declares only these setters; the library's PoolDataSource has many more, like
 * setValidateConnectionOnBorrow.
 */
public interface PoolDataSource extends DataSource
{
	void setConnectionFactoryClassName(String in_strClassName) throws SQLException;

	void setURL(String in_strURL) throws SQLException;

	void setUser(String in_strUser) throws SQLException;

	void setPassword(String in_strPassword) throws SQLException;

	void setConnectionPoolName(String in_strName) throws SQLException;

	void setInitialPoolSize(int in_iSize) throws SQLException;

	void setMinPoolSize(int in_iSize) throws SQLException;

	void setMaxPoolSize(int in_iSize) throws SQLException;

	void setTimeoutCheckInterval(int in_iSeconds) throws SQLException;

	void setInactiveConnectionTimeout(int in_iSeconds) throws SQLException;
}

// Stand-in for Oracle's Universal Connection Pool factory (oracle.ucp.jdbc.PoolDataSourceFactory); not the vendor's
// code. Its data sources connect like OracleDataSource (H2 in Oracle mode per SID) and keep the pool settings;
// connections to the in-memory databases are opened on demand rather than pooled.
package oracle.ucp.jdbc;

import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public class PoolDataSourceFactory
{
	public static PoolDataSource getPoolDataSource() throws SQLException
	{
		return new Pool();
	}

	private static final class Pool extends OracleDataSource implements PoolDataSource
	{
		private String m_strConnectionFactoryClassName;
		private String m_strConnectionPoolName;
		private int m_iInitialPoolSize;
		private int m_iMinPoolSize;
		private int m_iMaxPoolSize;
		private int m_iTimeoutCheckInterval;
		private int m_iInactiveConnectionTimeout;

		Pool() throws SQLException
		{
		}

		/**
		 * Only toString shows this name. Connections come from OracleDataSource whatever class is
		 * named, whereas UCP builds them with this class.
		 */
		public void setConnectionFactoryClassName(String in_strClassName)
		{
			m_strConnectionFactoryClassName = in_strClassName;
		}

		public void setConnectionPoolName(String in_strName)
		{
			m_strConnectionPoolName = in_strName;
		}

		public void setInitialPoolSize(int in_iSize)
		{
			m_iInitialPoolSize = in_iSize;
		}

		public void setMinPoolSize(int in_iSize)
		{
			m_iMinPoolSize = in_iSize;
		}

		public void setMaxPoolSize(int in_iSize)
		{
			m_iMaxPoolSize = in_iSize;
		}

		public void setTimeoutCheckInterval(int in_iSeconds)
		{
			m_iTimeoutCheckInterval = in_iSeconds;
		}

		public void setInactiveConnectionTimeout(int in_iSeconds)
		{
			m_iInactiveConnectionTimeout = in_iSeconds;
		}

		@Override
		public String toString()
		{
			return "PoolDataSource " + m_strConnectionPoolName + " (" + m_strConnectionFactoryClassName + ", " + getURL() +
				", pool " + m_iInitialPoolSize + "/" + m_iMinPoolSize + "/" + m_iMaxPoolSize + ", timeouts " +
				m_iTimeoutCheckInterval + "/" + m_iInactiveConnectionTimeout + ")";
		}
	}
}

// Stand-in for Oracle's implicit connection cache manager (oracle.jdbc.pool.OracleConnectionCacheManager); not
// the vendor's code. It keeps the named caches with their data source and limits; the stand-in databases are in
// memory, so connections are opened on demand rather than pooled.
package oracle.jdbc.pool;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OracleConnectionCacheManager
{
	private static final OracleConnectionCacheManager s_oInstance = new OracleConnectionCacheManager();

	private final Map<String, OracleDataSource> m_oCaches = new HashMap<String, OracleDataSource>();
	private final Map<String, Properties> m_oCacheProperties = new HashMap<String, Properties>();

	private OracleConnectionCacheManager()
	{
	}

	public static OracleConnectionCacheManager getConnectionCacheManagerInstance()
	{
		return s_oInstance;
	}

	public synchronized boolean existsCache(String in_strName)
	{
		return m_oCaches.containsKey(in_strName);
	}

	public synchronized void createCache(String in_strName, OracleDataSource in_oDataSource, Properties in_oProperties)
		throws SQLException
	{
		if (m_oCaches.containsKey(in_strName))
		{
			throw new SQLException("Connection cache already exists: " + in_strName, "08000", 17140);
		}
		m_oCaches.put(in_strName, in_oDataSource);
		m_oCacheProperties.put(in_strName, in_oProperties);
		in_oDataSource.setConnectionCacheName(in_strName);
	}

	// in_lTimeout: seconds to wait for connections in use; nothing is pooled here, so none are waited for
	public synchronized void removeCache(String in_strName, long in_lTimeout) throws SQLException
	{
		if (m_oCaches.remove(in_strName) == null)
		{
			throw new SQLException("Connection cache does not exist: " + in_strName, "08000", 17141);
		}
		m_oCacheProperties.remove(in_strName);
	}

	public synchronized Properties getCacheProperties(String in_strName)
	{
		return m_oCacheProperties.get(in_strName);
	}
}

// Stand-in for Oracle's JDBC driver (oracle.jdbc.OracleDriver) for URLs jdbc:oracle:thin:@host:port:SID; it
// connects to the in-memory database of OracleDataSource named by the SID (the host is never dialled); not the
// vendor's code.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.pool.OracleDataSource;

public class OracleDriver implements Driver
{
	static
	{
		try
		{
			DriverManager.registerDriver(new OracleDriver());
		}
		catch (SQLException oException)
		{
			throw new ExceptionInInitializerError(oException);
		}
	}

	public Connection connect(String in_strURL, Properties in_oProperties) throws SQLException
	{
		if (!acceptsURL(in_strURL))
		{
			return null;
		}
		OracleDataSource oDataSource = new OracleDataSource();
		oDataSource.setURL(in_strURL);
		// Only user and password are read from the properties here; this stub ignores every other
		// connection property, which the real driver reads.
		return oDataSource.getConnection(in_oProperties.getProperty("user"), in_oProperties.getProperty("password"));
	}

	public boolean acceptsURL(String in_strURL)
	{
		return in_strURL != null && in_strURL.startsWith("jdbc:oracle:thin:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String in_strURL, Properties in_oProperties)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}

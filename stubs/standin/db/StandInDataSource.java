// Stand-in for a vendor database server (Oracle, DB2, SQL Server, Spark SQL) behind a DataSource; not the vendor's code.
// Each stand-in is an in-memory H2 database in the vendor's compatibility mode, kept alive while the JVM runs. Its
// JDBC objects are wrapped in proxies that answer the vendor's product name and turn H2's error codes into the
// vendor's; SQL functions the dialect needs and H2 lacks are registered as aliases when the database is created.
package standin.db;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class StandInDataSource implements DataSource
{
	private static final List<Class<?>> c_aWrapped = List.of(Connection.class, CallableStatement.class,
		PreparedStatement.class, Statement.class, DatabaseMetaData.class, ResultSet.class, ResultSetMetaData.class);

	// H2 error codes with a vendor code: duplicate key, missing table / view, values not comparable (LOB misuse),
	// index exists, column exists
	protected static final int[] c_aH2Codes = { 23505, 42102, 42103, 42104, 90037, 90110, 42111, 42121 };

	// ALTER TABLE with several constraint clauses (the query builder's unique constraint update), which H2 takes one
	// at a time
	private static final Pattern c_oAlterConstraints = Pattern.compile(
		"(?is)\\s*(ALTER\\s+TABLE\\s+\\S+)\\s+((?:DROP|ADD)\\s+CONSTRAINT\\b.*?\\s(?:DROP|ADD)\\s+CONSTRAINT\\b.*)");
	private static final Pattern c_oConstraintClause = Pattern.compile("(?i)\\s+(?=(?:DROP|ADD)\\s+CONSTRAINT\\b)");
	private static final Pattern c_oDelete = Pattern.compile("(?is)\\s*DELETE\\s+FROM\\s+(\\w+)(\\s.*)?");
	// the query of a view on one table, as H2 keeps it
	private static final Pattern c_oSingleTableView = Pattern.compile("(?is)\\s*SELECT\\s(.*\\sFROM\\s+(\"?\\w+\"?(?:\\.\"?\\w+\"?)?)(?:\\s+WHERE\\s.*)?)");

	// H2 databases already set up in this JVM
	private static final Set<String> s_oCreated = new HashSet<String>();

	private final String m_strProductName;
	private final String m_strSettings;
	private final String m_strMessageFormat;
	private final Map<Integer, Integer> m_oErrorCodes = new HashMap<Integer, Integer>();
	private final String[] m_aAliases;
	private String m_strDatabaseName;
	private String m_strUser = "sa";
	private String m_strPassword = "";
	private PrintWriter m_oLogWriter;
	private int m_iLoginTimeout;

	/**
	 * in_strSettings: the H2 URL settings (";MODE=..."); in_aVendorCodes: the vendor codes for c_aH2Codes in order;
	 * in_strMessageFormat: String.format pattern of (vendor code, H2 message); in_aAliases: pairs of SQL function
	 * name and SqlFunctions method.
	 */
	protected StandInDataSource(String in_strProductName, String in_strSettings, int[] in_aVendorCodes,
	                            String in_strMessageFormat, String[] in_aAliases, String in_strDatabaseName)
	{
		m_strProductName = in_strProductName;
		m_strSettings = in_strSettings;
		m_strMessageFormat = in_strMessageFormat;
		m_aAliases = in_aAliases;
		m_strDatabaseName = in_strDatabaseName;
		for (int i = 0; i < c_aH2Codes.length; i++)
		{
			m_oErrorCodes.put(c_aH2Codes[i], in_aVendorCodes[i]);
		}
	}

	public String getDatabaseName()
	{
		return m_strDatabaseName;
	}

	public void setDatabaseName(String in_strDatabaseName)
	{
		m_strDatabaseName = in_strDatabaseName;
	}

	public void setUser(String in_strUser)
	{
		m_strUser = in_strUser;
	}

	public String getUser()
	{
		return m_strUser;
	}

	public void setPassword(String in_strPassword)
	{
		m_strPassword = in_strPassword;
	}

	public Connection getConnection() throws SQLException
	{
		return getConnection(m_strUser, m_strPassword);
	}

	public Connection getConnection(String in_strUser, String in_strPassword) throws SQLException
	{
		if (m_strDatabaseName == null)
		{
			throw new SQLException(m_strProductName + " stand-in: no database name set", "08001");
		}
		// one H2 database per dialect and name, so that the dialects never share one
		String strUrl = "jdbc:h2:mem:" + m_strProductName.replaceAll("\\W", "") + "_" + m_strDatabaseName +
			";DB_CLOSE_DELAY=-1" + m_strSettings;
		Properties oProperties = new Properties();
		oProperties.setProperty("user", in_strUser == null ? m_strUser : in_strUser);
		oProperties.setProperty("password", in_strPassword == null ? m_strPassword : in_strPassword);
		Connection oConnection = null;
		try
		{
			synchronized (s_oCreated)
			{
				oConnection = org.h2.Driver.load().connect(strUrl, oProperties);
				if (!s_oCreated.contains(strUrl))
				{
					try (Statement oStatement = oConnection.createStatement())
					{
						for (int i = 0; i < m_aAliases.length; i += 2)
						{
							oStatement.execute("CREATE ALIAS IF NOT EXISTS " + m_aAliases[i] + " FOR \"" +
								SqlFunctions.class.getName() + "." + m_aAliases[i + 1] + "\"");
						}
					}
					setUp(oConnection);
					s_oCreated.add(strUrl);
				}
			}
		}
		catch (SQLException oException)
		{
			if (oConnection != null)
			{
				oConnection.close();
			}
			throw translate(oException);
		}
		return (Connection) wrap(oConnection, Connection.class);
	}

	/**
	 * Called once right after the database is created (the aliases exist by then).
	 */
	protected void setUp(Connection in_oConnection) throws SQLException
	{
	}

	/**
	 * Turns the vendor's SQL that H2 cannot read into H2's; by default the SQL is passed on unchanged.
	 */
	protected String translateSql(String in_strSql)
	{
		return in_strSql;
	}

	/**
	 * Lets a dialect answer a call on one of its JDBC objects itself; null passes the call on to H2.
	 */
	protected Object answer(Object in_oTarget, Method in_oMethod, Object[] in_aArgs) throws SQLException
	{
		return null;
	}

	protected SQLException translate(SQLException in_oException)
	{
		Integer oCode = m_oErrorCodes.get(in_oException.getErrorCode());
		if (oCode == null)
		{
			// An H2 error code outside c_aH2Codes passes through with H2's code and message, which
			// the vendor's server never gives.
			return in_oException;
		}
		return new SQLException(String.format(m_strMessageFormat, oCode, in_oException.getMessage()),
			in_oException.getSQLState(), oCode, in_oException);
	}

	// ALTER TABLE t DROP CONSTRAINT a ADD CONSTRAINT b ... becomes one ALTER TABLE per clause (an H2 command list)
	private static String splitConstraintClauses(String in_strSql)
	{
		Matcher oMatcher = c_oAlterConstraints.matcher(in_strSql);
		if (!oMatcher.matches())
		{
			return in_strSql;
		}
		StringBuilder oSql = new StringBuilder();
		for (String strClause : c_oConstraintClause.split(oMatcher.group(2)))
		{
			oSql.append(oSql.length() > 0 ? "; " : "").append(oMatcher.group(1)).append(' ').append(strClause);
		}
		return oSql.toString();
	}

	/**
	 * The vendors' servers delete through a view on one table; H2 cannot, so DELETE FROM view [WHERE condition] becomes
	 * a DELETE of the table rows that the view shows and the condition selects. Other statements are returned unchanged.
	 */
	private static String deleteThroughView(Connection in_oConnection, String in_strSql) throws SQLException
	{
		Matcher oDelete = c_oDelete.matcher(in_strSql);
		if (!oDelete.matches())
		{
			return in_strSql;
		}
		StringBuilder oColumns = new StringBuilder("STANDIN_ROWID_");
		Matcher oView = null;
		try (PreparedStatement oStatement = in_oConnection.prepareStatement("SELECT V.VIEW_DEFINITION, C.COLUMN_NAME FROM " +
			"INFORMATION_SCHEMA.VIEWS V JOIN INFORMATION_SCHEMA.COLUMNS C ON C.TABLE_SCHEMA = V.TABLE_SCHEMA AND " +
			"C.TABLE_NAME = V.TABLE_NAME WHERE V.TABLE_SCHEMA = SCHEMA() AND V.TABLE_NAME = UPPER(?) ORDER BY C.ORDINAL_POSITION"))
		{
			oStatement.setString(1, oDelete.group(1));
			try (ResultSet oRows = oStatement.executeQuery())
			{
				while (oRows.next())
				{
					oView = c_oSingleTableView.matcher(oRows.getString(1));
					oColumns.append(", \"").append(oRows.getString(2)).append('"');
				}
			}
		}
		if (oView == null || !oView.matches())
		{
			return in_strSql;
		}
		return "DELETE FROM " + oView.group(2) + " WHERE _ROWID_ IN (SELECT STANDIN_ROWID_ FROM (SELECT _ROWID_, " +
			oView.group(1) + ") STANDIN_VIEW (" + oColumns + ")" + (oDelete.group(2) == null ? "" : oDelete.group(2)) + ")";
	}

	private Object wrap(Object in_oTarget, Class<?> in_oInterface)
	{
		return Proxy.newProxyInstance(StandInDataSource.class.getClassLoader(), new Class<?>[] { in_oInterface },
			new Handler(in_oTarget));
	}

	private final class Handler implements InvocationHandler
	{
		private final Object m_oTarget;

		Handler(Object in_oTarget)
		{
			m_oTarget = in_oTarget;
		}

		public Object invoke(Object in_oProxy, Method in_oMethod, Object[] in_aArgs) throws Throwable
		{
			String strName = in_oMethod.getName();
			if (strName.equals("equals") && in_aArgs != null && in_aArgs.length == 1)
			{
				return in_oProxy == in_aArgs[0];
			}
			// Only the product name is the vendor's; getDatabaseProductVersion, getDriverName and
			// getURL still give H2's values.
			if (strName.equals("getDatabaseProductName"))
			{
				return m_strProductName;
			}
			if (in_aArgs != null && in_aArgs.length > 0 && in_aArgs[0] instanceof String &&
				(m_oTarget instanceof Connection || m_oTarget instanceof Statement) &&
				(strName.startsWith("prepare") || strName.startsWith("execute") || strName.equals("addBatch") ||
				 strName.equals("nativeSQL")))
			{
				in_aArgs[0] = translateSql(splitConstraintClauses((String) in_aArgs[0]));
				if (strName.startsWith("prepare") || strName.startsWith("execute"))
				{
					in_aArgs[0] = deleteThroughView(m_oTarget instanceof Connection ? (Connection) m_oTarget :
						((Statement) m_oTarget).getConnection(), (String) in_aArgs[0]);
				}
			}
			Object oResult;
			try
			{
				oResult = answer(m_oTarget, in_oMethod, in_aArgs);
				if (oResult == null)
				{
					oResult = in_oMethod.invoke(m_oTarget, in_aArgs);
				}
			}
			catch (InvocationTargetException oException)
			{
				Throwable oCause = oException.getCause();
				throw oCause instanceof SQLException ? translate((SQLException) oCause) : oCause;
			}
			catch (SQLException oException)
			{
				throw translate(oException);
			}
			Class<?> oType = in_oMethod.getReturnType();
			if (oResult != null && c_aWrapped.contains(oType))
			{
				return wrap(oResult, oType);
			}
			return oResult;
		}
	}

	public PrintWriter getLogWriter()
	{
		return m_oLogWriter;
	}

	public void setLogWriter(PrintWriter in_oLogWriter)
	{
		m_oLogWriter = in_oLogWriter;
	}

	public void setLoginTimeout(int in_iSeconds)
	{
		// The timeout is only stored and getConnection ignores it, unlike the vendors' data
		// sources, which apply it when logging in.
		m_iLoginTimeout = in_iSeconds;
	}

	public int getLoginTimeout()
	{
		return m_iLoginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}

	public <T> T unwrap(Class<T> in_oInterface) throws SQLException
	{
		if (in_oInterface.isInstance(this))
		{
			return in_oInterface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + in_oInterface.getName());
	}

	public boolean isWrapperFor(Class<?> in_oInterface)
	{
		return in_oInterface.isInstance(this);
	}
}

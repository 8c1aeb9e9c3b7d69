// Stand-in for Oracle's JDBC DataSource (oracle.jdbc.pool.OracleDataSource): H2 in Oracle mode, one in-memory
// database per SID of the URL jdbc:oracle:thin:@host:port:SID (the host is never dialled); not the vendor's code.
package oracle.jdbc.pool;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.db.StandInDataSource;

public class OracleDataSource extends StandInDataSource
{
	private static final Pattern c_oUrl = Pattern.compile("jdbc:oracle:thin:(?:[^@]*)@(?://)?[^:/]+(?::\\d+)?[:/](\\w+)");
	private static final Pattern c_oDelete = Pattern.compile("(?is)\\s*DELETE\\s+FROM\\s+(\\w+)(\\s.*)?");
	// the query of a view on one table, as H2 keeps it
	private static final Pattern c_oSingleTableView = Pattern.compile("(?is)\\s*SELECT\\s(.*\\sFROM\\s+(\"?\\w+\"?(?:\\.\"?\\w+\"?)?)(?:\\s+WHERE\\s.*)?)");
	private static final Pattern c_oAlterSession = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+(\\w+)\\s*=\\s*(.+)");

	// H2 number types that Oracle's driver reports as NUMBER (precision given) or BINARY_FLOAT / BINARY_DOUBLE
	private static final int[][] c_aNumberTypes = {
		{ Types.BOOLEAN, Types.NUMERIC, 1 }, { Types.TINYINT, Types.NUMERIC, 3 }, { Types.SMALLINT, Types.NUMERIC, 5 },
		{ Types.INTEGER, Types.NUMERIC, 10 }, { Types.BIGINT, Types.NUMERIC, 19 }, { Types.DECIMAL, Types.NUMERIC, 0 },
		{ Types.REAL, 100, 0 }, { Types.DOUBLE, 101, 0 } };

	private String m_strURL;
	private boolean m_bConnectionCachingEnabled;
	private String m_strConnectionCacheName;
	private boolean m_bImplicitCachingEnabled;
	private Properties m_oConnectionProperties = new Properties();

	public OracleDataSource() throws SQLException
	{
		super("Oracle", ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH",
			new int[] { 1, 942, 942, 942, 942, 932, 1408, 1430 }, "ORA-%05d: %s",
			new String[] { "TO_NUMBER", "toNumber", "MONTHS_BETWEEN", "monthsBetween",
				"NUMTOYMINTERVAL", "numToYmInterval", "NUMTODSINTERVAL", "numToDsInterval", "ORA_RPAD", "rpad" },
			null);
	}

	public void setURL(String in_strURL) throws SQLException
	{
		Matcher oMatcher = c_oUrl.matcher(in_strURL);
		if (!oMatcher.lookingAt())
		{
			throw new SQLException("Invalid Oracle URL specified: " + in_strURL, "08001", 17067);
		}
		m_strURL = in_strURL;
		setDatabaseName(oMatcher.group(1));
	}

	public String getURL()
	{
		return m_strURL;
	}

	public void setConnectionCachingEnabled(boolean in_bEnabled)
	{
		m_bConnectionCachingEnabled = in_bEnabled;
	}

	public boolean getConnectionCachingEnabled()
	{
		return m_bConnectionCachingEnabled;
	}

	public void setConnectionCacheName(String in_strName)
	{
		m_strConnectionCacheName = in_strName;
	}

	public String getConnectionCacheName()
	{
		return m_strConnectionCacheName;
	}

	public void setImplicitCachingEnabled(boolean in_bEnabled)
	{
		m_bImplicitCachingEnabled = in_bEnabled;
	}

	public boolean getImplicitCachingEnabled()
	{
		return m_bImplicitCachingEnabled;
	}

	public void setConnectionProperties(Properties in_oProperties)
	{
		m_oConnectionProperties = in_oProperties;
	}

	public Properties getConnectionProperties()
	{
		return m_oConnectionProperties;
	}

	// a new database gets the ORE functions
	@Override
	protected void setUp(Connection in_oConnection) throws SQLException
	{
		standin.ore.OreFunctions.register(in_oConnection);
	}

	// ALTER SESSION SET <parameter> = <value> becomes the H2 session variable @<parameter>; the named bind markers
	// :name (bound by position, as Oracle's driver does) become ? outside string literals and quoted names; RPAD is
	// Oracle's (ORA_RPAD)
	@Override
	protected String translateSql(String in_strSql)
	{
		Matcher oMatcher = c_oAlterSession.matcher(in_strSql);
		if (oMatcher.matches())
		{
			return "SET @" + oMatcher.group(1) + " = " + oMatcher.group(2);
		}
		StringBuilder oSql = new StringBuilder(in_strSql.length());
		char cQuote = 0;
		for (int i = 0; i < in_strSql.length(); i++)
		{
			char c = in_strSql.charAt(i);
			if (cQuote == 0 && c == ':' && i + 1 < in_strSql.length() &&
				Character.isLetterOrDigit(in_strSql.charAt(i + 1)))
			{
				oSql.append('?');
				while (i + 1 < in_strSql.length() &&
					(Character.isLetterOrDigit(in_strSql.charAt(i + 1)) || in_strSql.charAt(i + 1) == '_'))
				{
					i++;
				}
				continue;
			}
			// H2's RPAD pads with the first character of the padding only; Oracle's repeats the whole padding
			if (cQuote == 0 && in_strSql.regionMatches(true, i, "RPAD(", 0, 5) &&
				(i == 0 || !Character.isLetterOrDigit(in_strSql.charAt(i - 1)) && in_strSql.charAt(i - 1) != '_'))
			{
				oSql.append("ORA_");
			}
			if (c == '\'' || c == '"')
			{
				cQuote = cQuote == 0 ? c : cQuote == c ? 0 : cQuote;
			}
			oSql.append(c);
		}
		return oSql.toString();
	}

	@Override
	protected Object answer(Object in_oTarget, Method in_oMethod, Object[] in_aArgs) throws SQLException
	{
		String strName = in_oMethod.getName();
		if (in_oTarget instanceof DatabaseMetaData && strName.equals("getURL"))
		{
			return m_strURL;
		}
		// Oracle's NUMBER comes back without trailing zeros but never with a negative scale (20, where H2 gives 2E+1)
		if (in_oTarget instanceof ResultSet && (strName.equals("getBigDecimal") || strName.equals("getObject")) &&
			in_aArgs.length == 1)
		{
			ResultSet oResultSet = (ResultSet) in_oTarget;
			Object oValue = in_aArgs[0] instanceof Integer ? oResultSet.getObject((Integer) in_aArgs[0]) :
				oResultSet.getObject((String) in_aArgs[0]);
			if (oValue instanceof BigDecimal && ((BigDecimal) oValue).scale() < 0)
			{
				return ((BigDecimal) oValue).setScale(0);
			}
		}
		if (in_oTarget instanceof ResultSetMetaData && (strName.equals("getColumnType") || strName.equals("getPrecision")))
		{
			int iColumn = (Integer) in_aArgs[0];
			int iType = ((ResultSetMetaData) in_oTarget).getColumnType(iColumn);
			for (int[] aNumberType : c_aNumberTypes)
			{
				if (aNumberType[0] == iType)
				{
					return strName.equals("getColumnType") ? aNumberType[1] :
						aNumberType[2] > 0 ? aNumberType[2] : ((ResultSetMetaData) in_oTarget).getPrecision(iColumn);
				}
			}
		}
		if ((in_oTarget instanceof Connection || in_oTarget instanceof Statement) && in_aArgs != null &&
			in_aArgs.length > 0 && in_aArgs[0] instanceof String && (strName.startsWith("prepare") || strName.startsWith("execute")))
		{
			// the SQL is handed on in its place
			in_aArgs[0] = deleteThroughView(in_oTarget instanceof Connection ? (Connection) in_oTarget :
				((Statement) in_oTarget).getConnection(), (String) in_aArgs[0]);
		}
		// Oracle's driver prints a NUMBER plainly ("60"), where H2 gives a DECFLOAT such as SUM(..) as "6E+1"
		if (in_oTarget instanceof ResultSet && strName.equals("getString"))
		{
			Object oValue = in_aArgs[0] instanceof Integer ? ((ResultSet) in_oTarget).getObject((Integer) in_aArgs[0]) :
				((ResultSet) in_oTarget).getObject((String) in_aArgs[0]);
			if (oValue instanceof BigDecimal)
			{
				return ((BigDecimal) oValue).toPlainString();
			}
		}
		return null;
	}

	/**
	 * Oracle deletes through a view on one table; H2 cannot, so DELETE FROM view [WHERE condition] becomes a DELETE of
	 * the table rows that the view shows and the condition selects. Other statements are returned unchanged.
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
}

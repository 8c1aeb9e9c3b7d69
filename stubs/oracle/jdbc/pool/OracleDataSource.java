// Stand-in for Oracle's JDBC DataSource (oracle.jdbc.pool.OracleDataSource): H2 in Oracle mode, one in-memory
// database per SID of the URL jdbc:oracle:thin:@host:port:SID (the host is never dialled); not the vendor's code.
package oracle.jdbc.pool;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.db.StandInDataSource;

public class OracleDataSource extends StandInDataSource
{
	private static final Pattern c_oUrl = Pattern.compile("jdbc:oracle:thin:(?:[^@]*)@(?://)?[^:/]+(?::\\d+)?[:/](\\w+)");
	private static final Pattern c_oAlterSession = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+(\\w+)\\s*=\\s*(.+)");
	private static final Pattern c_oGroupBy = Pattern.compile("(?i)\\bGROUP\\s+BY\\b");
	private static final Pattern c_oGroupByEnd = Pattern.compile("(?i)\\s*(?:ORDER\\s+BY|HAVING|UNION)\\b");
	private static final Pattern c_oOver = Pattern.compile("(?i)\\bOVER\\s*\\(");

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

	/**
	 * Here the flag is only stored and returned, while in Oracle's driver it turns on the implicit
	 * connection cache.
	 */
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

	/**
	 * Here the flag is only stored and returned, while in Oracle's driver it turns on implicit
	 * statement caching.
	 */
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
		in_strSql = windowOverGroups(in_strSql);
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

	/**
	 * Oracle reads an expression of the GROUP BY list in the select list of a grouped query with windows (LAG(SUM(x),1)
	 * OVER (ORDER BY EXTRACT(YEAR FROM d)) with EXTRACT(YEAR FROM d) grouped) as the group's value; H2 asks there for
	 * its columns to be grouped, so in such a select list it becomes MIN(expression), the same value in each group.
	 */
	private static String windowOverGroups(String in_strSql)
	{
		Matcher oGroupBy = c_oGroupBy.matcher(in_strSql);
		for (int iNext = 0; oGroupBy.find(iNext); iNext = oGroupBy.end())
		{
			int iSelect = oGroupBy.start();
			for (int iDepth = 0; iSelect > 0 && (iDepth != 0 || !isKeyword(in_strSql, iSelect, "SELECT")); iSelect--)
			{
				iDepth += in_strSql.charAt(iSelect) == ')' ? 1 : in_strSql.charAt(iSelect) == '(' ? -1 : 0;
			}
			int iFrom = iSelect;
			for (int iDepth = 0; iFrom < oGroupBy.start() && (iDepth != 0 || !isKeyword(in_strSql, iFrom, "FROM")); iFrom++)
			{
				iDepth += in_strSql.charAt(iFrom) == '(' ? 1 : in_strSql.charAt(iFrom) == ')' ? -1 : 0;
			}
			String strSelectList = in_strSql.substring(iSelect, iFrom);
			if (!c_oOver.matcher(strSelectList).find())
			{
				continue;
			}
			// the GROUP BY list ends at ORDER BY, HAVING, UNION or the end of its query
			int iStart = oGroupBy.end();
			for (int i = iStart, iDepth = 0; iDepth >= 0 && i <= in_strSql.length(); i++)
			{
				char c = i < in_strSql.length() ? in_strSql.charAt(i) : ')';
				iDepth += c == '(' ? 1 : c == ')' ? -1 : 0;
				boolean bEnd = iDepth < 0 || iDepth == 0 && c_oGroupByEnd.matcher(in_strSql).region(i, in_strSql.length()).lookingAt();
				if (bEnd || iDepth == 0 && c == ',')
				{
					String strExpression = in_strSql.substring(iStart, i).trim();
					if (strExpression.indexOf('(') > 0)
					{
						strSelectList = strSelectList.replace(strExpression, "MIN(" + strExpression + ")");
					}
					iStart = i + 1;
					iDepth = bEnd ? -1 : iDepth;
				}
			}
			// on from the same GROUP BY in the new text
			in_strSql = in_strSql.substring(0, iSelect) + strSelectList + in_strSql.substring(iFrom);
			oGroupBy = c_oGroupBy.matcher(in_strSql);
			oGroupBy.find(iSelect + strSelectList.length());
		}
		return in_strSql;
	}

	private static boolean isKeyword(String in_strSql, int in_iAt, String in_strKeyword)
	{
		int iEnd = in_iAt + in_strKeyword.length();
		return in_strSql.regionMatches(true, in_iAt, in_strKeyword, 0, in_strKeyword.length()) &&
			(in_iAt == 0 || !Character.isLetterOrDigit(in_strSql.charAt(in_iAt - 1))) &&
			(iEnd == in_strSql.length() || !Character.isLetterOrDigit(in_strSql.charAt(iEnd)));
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
}

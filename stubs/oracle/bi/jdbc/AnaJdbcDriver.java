/*
 * Stand-in for the Oracle BI Server JDBC driver (oracle.bi.jdbc.AnaJdbcDriver); not the vendor's code.
 * It serves jdbc:oraclebi://host:port/ without dialling the host: the logical SQL of
 * oracle.beam.common.dse.logical.QueryBuilder runs on the H2 database bound as jdbc/BeamDataSource, with each data
 * object name ("subjectArea"."dataObject") turned into the data object's physical view and the logical functions
 * into H2's. "execute physical connection pool <pool> <ddl>" hands the DDL to the CQL engine ("cqService").
 */
package oracle.bi.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.h2.tools.SimpleResultSet;

import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.cqservice.services.CQService;
import oracle.beam.service.BeamServiceLocator;

public class AnaJdbcDriver implements Driver
{
	private static final String c_strUrlPrefix = "jdbc:oraclebi://";
	private static final String c_strDataSource = "jdbc/BeamDataSource";
	private static final Pattern c_oPhysicalPool = Pattern.compile("\\s*execute\\s+physical\\s+connection\\s+pool\\s+((?:\"[^\"]*\"|[^\\s\"])+)\\s+(.+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern c_oSimpleName = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");
	private static final Pattern c_oDateFormatPart = Pattern.compile("yyyy|yy|mm|dd|hh24|hh|mi|ss");
	private static final Set<String> c_oClauseWords = new HashSet<String>(Arrays.asList("WHERE", "GROUP", "ORDER", "HAVING", "LEFT", "RIGHT", "INNER", "OUTER", "FULL", "CROSS", "JOIN", "ON", "FETCH", "UNION", "MINUS", "EXCEPT", "INTERSECT", "LIMIT", "OFFSET"));
	/**
	 * Only these logical functions are rewritten. Any other BI function or syntax reaches H2 as
	 * written, so it runs only where H2 happens to accept it, unlike the BI Server, which
	 * evaluates its own full function set.
	 */
	private static final Set<String> c_oLogicalFunctions = new HashSet<String>(Arrays.asList("TO_DATETIME", "TIMESTAMPADD", "TIMESTAMPDIFF", "QUARTER_OF_YEAR", "WEEK_OF_YEAR", "RANK", "AGGREGATE"));
	private static final Logger s_oLogger = Logger.getLogger(AnaJdbcDriver.class.getName());

	static
	{
		try
		{
			DriverManager.registerDriver(new AnaJdbcDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String in_strUrl)
	{
		return in_strUrl != null && in_strUrl.startsWith(c_strUrlPrefix);
	}

	/** Opens a BI session (properties USER, password, IMPERSONATE, NQ_SESSION.WEBLANGUAGE) over a connection to the data objects' database. */
	public Connection connect(String in_strUrl, Properties in_oInfo) throws SQLException
	{
		if (!acceptsURL(in_strUrl))
			return null;
		String strUser = getProperty(in_oInfo, "user");
		if (strUser == null || strUser.isEmpty())
			throw new SQLException("[nQSError: 43113] No user name given for " + in_strUrl, "28000");
		DataSource oDataSource;
		try
		{
			oDataSource = (DataSource)new InitialContext().lookup(c_strDataSource);
		}
		catch (NamingException e)
		{
			throw new SQLException("[nQSError: 17001] Data source " + c_strDataSource + " is not bound: " + e.getMessage(), "08001", e);
		}
		if (s_oLogger.isLoggable(Level.FINE))
			s_oLogger.fine("BI session " + in_strUrl + " user=" + strUser + " impersonate=" + getProperty(in_oInfo, "impersonate") + " language=" + getProperty(in_oInfo, "NQ_SESSION.WEBLANGUAGE"));
		// The password, IMPERSONATE and language properties are only logged and never checked or
		// applied here, whereas the real driver hands them to the BI Server, which authenticates
		// the user and runs the session as the impersonated one.
		return (Connection)wrap(Connection.class, oDataSource.getConnection(), null);
	}

	private static String getProperty(Properties in_oInfo, String in_strName)
	{
		if (in_oInfo == null)
			return null;
		for (String strName : in_oInfo.stringPropertyNames())
		{
			if (strName.equalsIgnoreCase(in_strName))
				return in_oInfo.getProperty(strName);
		}
		return null;
	}

	public DriverPropertyInfo[] getPropertyInfo(String in_strUrl, Properties in_oInfo)
	{
		return new DriverPropertyInfo[] { new DriverPropertyInfo("USER", getProperty(in_oInfo, "user")), new DriverPropertyInfo("password", null), new DriverPropertyInfo("IMPERSONATE", getProperty(in_oInfo, "impersonate")), new DriverPropertyInfo("NQ_SESSION.WEBLANGUAGE", getProperty(in_oInfo, "NQ_SESSION.WEBLANGUAGE")) };
	}

	/**
	 * These are fixed numbers in this stub, whereas the real driver reports the version of its own
	 * release.
	 */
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

	public Logger getParentLogger()
	{
		return s_oLogger;
	}

	private static Object wrap(Class<?> in_oInterface, Object in_oTarget, Connection in_oConnection)
	{
		return Proxy.newProxyInstance(AnaJdbcDriver.class.getClassLoader(), new Class<?>[] { in_oInterface }, new Session(in_oTarget, in_oConnection));
	}

	/** Passes each call on a BI connection or statement to its H2 twin, translating the logical SQL on the way. */
	private static class Session implements InvocationHandler
	{
		private final Object m_oTarget;
		private final Connection m_oConnection;

		Session(Object in_oTarget, Connection in_oConnection)
		{
			m_oTarget = in_oTarget;
			m_oConnection = in_oConnection;
		}

		public Object invoke(Object in_oProxy, Method in_oMethod, Object[] in_aoArgs) throws Throwable
		{
			String strMethod = in_oMethod.getName();
			if (strMethod.equals("equals"))
				return in_oProxy == in_aoArgs[0];
			if (strMethod.equals("getConnection") && m_oConnection != null)
				return m_oConnection;
			if (in_aoArgs != null && in_aoArgs.length > 0 && in_aoArgs[0] instanceof String
				&& (strMethod.startsWith("prepare") || strMethod.startsWith("execute") || strMethod.equals("addBatch") || strMethod.equals("nativeSQL")))
			{
				Matcher oMatcher = c_oPhysicalPool.matcher((String)in_aoArgs[0]);
				// The pool name only appears in the log and in error messages. Every pool's
				// request goes to the one CQL engine and gets an empty answer (no rows, false or
				// zero updates), whereas the BI Server runs the statement on the database of the
				// named connection pool and returns that database's answer.
				if (oMatcher.matches())
					return executePhysical(strMethod, oMatcher.group(1), oMatcher.group(2).trim());
				Connection oPhysical = m_oConnection == null ? (Connection)m_oTarget : ((Statement)m_oTarget).getConnection();
				in_aoArgs[0] = translate((String)in_aoArgs[0], oPhysical);
			}
			Object oResult;
			try
			{
				oResult = in_oMethod.invoke(m_oTarget, in_aoArgs);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
			if (strMethod.equals("createStatement"))
				return wrap(Statement.class, oResult, (Connection)in_oProxy);
			if (strMethod.equals("prepareStatement"))
				return wrap(PreparedStatement.class, oResult, (Connection)in_oProxy);
			if (strMethod.equals("prepareCall"))
				return wrap(CallableStatement.class, oResult, (Connection)in_oProxy);
			return oResult;
		}
	}

	/** Runs "execute physical connection pool": the DDL goes to the CQL engine; the answer has no rows. */
	private static Object executePhysical(String in_strMethod, String in_strPool, String in_strDDL) throws SQLException
	{
		if (!in_strMethod.equals("executeQuery") && !in_strMethod.equals("execute") && !in_strMethod.equals("executeUpdate"))
			throw new SQLFeatureNotSupportedException("[nQSError: 27002] Physical connection pool requests are run by Statement.execute/executeQuery/executeUpdate, not by " + in_strMethod);
		s_oLogger.fine("Physical connection pool " + in_strPool + ": " + in_strDDL);
		try
		{
			CQService oCQService = (CQService)BeamServiceLocator.getInstance().getService("cqService");
			oCQService.registerCQ(in_strDDL);
		}
		catch (Exception e)
		{
			throw new SQLException("[nQSError: 43093] Connection pool " + in_strPool + " failed to run: " + e.getMessage(), "HY000", e);
		}
		if (in_strMethod.equals("executeQuery"))
			return new SimpleResultSet();
		return in_strMethod.equals("execute") ? Boolean.FALSE : Integer.valueOf(0);
	}

	/** Turns logical SQL into H2 SQL: data object names into their views, logical names and functions into H2's. */
	static String translate(String in_strSql, Connection in_oConnection) throws SQLException
	{
		// The real driver leaves name resolution to the BI Server and its repository. This stub
		// rewrites the SQL locally against H2's metadata instead: a FROM or JOIN name that is
		// already an H2 table stays as written, and only other names are looked up as data objects
		// and replaced by their views.
		List<String> oTokens = tokenize(in_strSql);
		DatabaseMetaData oMetaData = in_oConnection.getMetaData();
		boolean bLower = oMetaData.storesLowerCaseIdentifiers();
		Map<Integer, String> oTables = new HashMap<Integer, String>();
		Map<String, String> oAliases = resolveTables(oTokens, in_oConnection, bLower, oTables);
		for (int i = 0; i < oTokens.size(); i++)
			oTokens.set(i, oTables.containsKey(i) ? oTables.get(i) : renderName(oTokens.get(i), oAliases, bLower));
		rewriteFunctions(oTokens);
		String strSql = String.join("", oTokens);
		if (s_oLogger.isLoggable(Level.FINE))
			s_oLogger.fine("Logical SQL: " + in_strSql + "\nH2 SQL: " + strSql);
		return strSql;
	}

	/** Tokens: blanks, 'strings', numbers, operators, and names whose dotted parts are kept together. */
	private static List<String> tokenize(String in_strSql)
	{
		List<String> oTokens = new ArrayList<String>();
		int iLength = in_strSql.length();
		int i = 0;
		while (i < iLength)
		{
			char c = in_strSql.charAt(i);
			int iStart = i;
			if (Character.isWhitespace(c))
			{
				while (i < iLength && Character.isWhitespace(in_strSql.charAt(i)))
					i++;
			}
			else if (c == '\'')
			{
				i = skipQuoted(in_strSql, i, '\'');
			}
			else if (Character.isDigit(c) || (c == '.' && i + 1 < iLength && Character.isDigit(in_strSql.charAt(i + 1))))
			{
				while (i < iLength && (Character.isLetterOrDigit(in_strSql.charAt(i)) || in_strSql.charAt(i) == '.'
					|| ((in_strSql.charAt(i) == '+' || in_strSql.charAt(i) == '-') && (in_strSql.charAt(i - 1) == 'E' || in_strSql.charAt(i - 1) == 'e'))))
					i++;
			}
			else if (isNameStart(c))
			{
				while (true)
				{
					i = in_strSql.charAt(i) == '"' ? skipQuoted(in_strSql, i, '"') : skipWord(in_strSql, i);
					if (i + 1 < iLength && in_strSql.charAt(i) == '.' && isNameStart(in_strSql.charAt(i + 1)))
						i++;
					else
						break;
				}
			}
			else
			{
				i++;
				if (i < iLength && Arrays.asList("<>", "<=", ">=", "!=", "||").contains(in_strSql.substring(iStart, i + 1)))
					i++;
			}
			oTokens.add(in_strSql.substring(iStart, i));
		}
		return oTokens;
	}

	private static boolean isNameStart(char in_c)
	{
		return Character.isLetter(in_c) || in_c == '_' || in_c == '"';
	}

	private static int skipWord(String in_strSql, int in_i)
	{
		int i = in_i;
		while (i < in_strSql.length() && (Character.isLetterOrDigit(in_strSql.charAt(i)) || in_strSql.charAt(i) == '_' || in_strSql.charAt(i) == '$'))
			i++;
		return i;
	}

	/** The index after a quoted text that starts at in_i; a doubled quote stays inside. */
	private static int skipQuoted(String in_strSql, int in_i, char in_cQuote)
	{
		int i = in_i + 1;
		while (i < in_strSql.length())
		{
			if (in_strSql.charAt(i) == in_cQuote)
			{
				if (i + 1 < in_strSql.length() && in_strSql.charAt(i + 1) == in_cQuote)
					i += 2;
				else
					return i + 1;
			}
			else
				i++;
		}
		return i;
	}

	private static boolean isName(String in_strToken)
	{
		return isNameStart(in_strToken.charAt(0));
	}

	/** The dotted parts of a name, each as written (bare or "quoted"). */
	private static List<String> splitName(String in_strName)
	{
		List<String> oParts = new ArrayList<String>();
		int i = 0;
		while (i < in_strName.length())
		{
			int iEnd = in_strName.charAt(i) == '"' ? skipQuoted(in_strName, i, '"') : skipWord(in_strName, i);
			oParts.add(in_strName.substring(i, iEnd));
			i = iEnd + 1;
		}
		return oParts;
	}

	private static String unquote(String in_strPart)
	{
		return in_strPart.startsWith("\"") ? in_strPart.substring(1, in_strPart.length() - 1).replace("\"\"", "\"") : in_strPart;
	}

	/** A name part as the database keeps it: quoted parts as written, bare ones in the database's case. */
	private static String normalize(String in_strPart, boolean in_bLower)
	{
		if (in_strPart.startsWith("\""))
			return unquote(in_strPart);
		return in_bLower ? in_strPart.toLowerCase() : in_strPart.toUpperCase();
	}

	private static String key(List<String> in_oParts)
	{
		StringBuilder oKey = new StringBuilder();
		for (String strPart : in_oParts)
			oKey.append(oKey.length() > 0 ? "." : "").append(unquote(strPart).toUpperCase());
		return oKey.toString();
	}

	private static int nextSignificant(List<String> in_oTokens, int in_i)
	{
		for (int i = in_i + 1; i < in_oTokens.size(); i++)
		{
			if (!in_oTokens.get(i).trim().isEmpty())
				return i;
		}
		return -1;
	}

	private static boolean isWord(List<String> in_oTokens, int in_i, String in_strWord)
	{
		return in_i >= 0 && in_oTokens.get(in_i).equalsIgnoreCase(in_strWord);
	}

	/**
	 * Finds each table named after FROM (at a query's level) or JOIN that is not a table of the database, and puts
	 * in out_oTables, by token index, the view of the data object it names with the alias kept or added. Answers the
	 * aliases by the names they stand for.
	 */
	private static Map<String, String> resolveTables(List<String> in_oTokens, Connection in_oConnection, boolean in_bLower, Map<Integer, String> out_oTables) throws SQLException
	{
		Map<String, String> oAliases = new HashMap<String, String>();
		Deque<Boolean> oLevels = new ArrayDeque<Boolean>();
		boolean bQueryLevel = true;
		for (int i = 0; i < in_oTokens.size(); i++)
		{
			String strToken = in_oTokens.get(i);
			if (strToken.equals("("))
			{
				oLevels.push(bQueryLevel);
				bQueryLevel = isWord(in_oTokens, nextSignificant(in_oTokens, i), "SELECT");
				continue;
			}
			if (strToken.equals(")"))
			{
				bQueryLevel = oLevels.isEmpty() ? true : oLevels.pop();
				continue;
			}
			if (!strToken.equalsIgnoreCase("JOIN") && !(bQueryLevel && strToken.equalsIgnoreCase("FROM")))
				continue;
			int iTable = nextSignificant(in_oTokens, i);
			if (iTable < 0 || !isName(in_oTokens.get(iTable)))
				continue;
			List<String> oParts = splitName(in_oTokens.get(iTable));
			if (isTable(oParts, in_oConnection, in_bLower))
				continue;
			String strDataObject = unquote(oParts.get(oParts.size() - 1));
			String strView = getViewName(strDataObject);
			int iAlias = nextSignificant(in_oTokens, iTable);
			if (isWord(in_oTokens, iAlias, "AS"))
				iAlias = nextSignificant(in_oTokens, iAlias);
			String strAlias;
			if (iAlias >= 0 && isName(in_oTokens.get(iAlias)) && !c_oClauseWords.contains(in_oTokens.get(iAlias).toUpperCase()))
			{
				strAlias = in_oTokens.get(iAlias);
				out_oTables.put(iTable, strView);
			}
			else
			{
				strAlias = "\"" + (c_oSimpleName.matcher(strDataObject).matches() ? normalize(strDataObject, in_bLower) : strDataObject.replace("\"", "\"\"")) + "\"";
				out_oTables.put(iTable, strView + " " + strAlias);
			}
			oAliases.put(key(oParts), strAlias);
			oAliases.putIfAbsent(key(oParts.subList(oParts.size() - 1, oParts.size())), strAlias);
		}
		return oAliases;
	}

	private static boolean isTable(List<String> in_oParts, Connection in_oConnection, boolean in_bLower) throws SQLException
	{
		DatabaseMetaData oMetaData = in_oConnection.getMetaData();
		String strEscape = oMetaData.getSearchStringEscape();
		String strTable = normalize(in_oParts.get(in_oParts.size() - 1), in_bLower).replaceAll("([_%])", Matcher.quoteReplacement(strEscape) + "$1");
		String strSchema = in_oParts.size() > 1 ? normalize(in_oParts.get(in_oParts.size() - 2), in_bLower) : in_oConnection.getSchema();
		try (ResultSet oTables = oMetaData.getTables(null, strSchema, strTable, null))
		{
			return oTables.next();
		}
	}

	private static String getViewName(String in_strDataObject) throws SQLException
	{
		String strView;
		try
		{
			strView = new BeamPersistenceClient().getEjbSession().getDataObjectViewName(in_strDataObject);
		}
		catch (Exception e)
		{
			throw new SQLException("[nQSError: 27005] Unresolved table: " + in_strDataObject + ": " + e.getMessage(), "42S02", e);
		}
		if (strView == null)
			throw new SQLException("[nQSError: 27005] Unresolved table: " + in_strDataObject, "42S02");
		return strView;
	}

	/** A name with its table part replaced by the alias that stands for it, and quoted simple parts in the database's case. */
	private static String renderName(String in_strToken, Map<String, String> in_oAliases, boolean in_bLower)
	{
		if (!isName(in_strToken))
			return in_strToken;
		List<String> oParts = splitName(in_strToken);
		if (oParts.size() > 1)
		{
			String strAlias = in_oAliases.get(key(oParts.subList(0, oParts.size() - 1)));
			if (strAlias != null)
				oParts = Arrays.asList(strAlias, oParts.get(oParts.size() - 1));
		}
		StringBuilder oName = new StringBuilder();
		for (String strPart : oParts)
		{
			if (oName.length() > 0)
				oName.append('.');
			if (strPart.startsWith("\"") && c_oSimpleName.matcher(unquote(strPart)).matches())
				oName.append('"').append(normalize(unquote(strPart), in_bLower)).append('"');
			else
				oName.append(strPart);
		}
		return oName.toString();
	}

	/** Rewrites the logical functions, innermost calls first, each call into one token. */
	private static void rewriteFunctions(List<String> in_oTokens) throws SQLException
	{
		for (int i = in_oTokens.size() - 1; i >= 0; i--)
		{
			String strFunction = in_oTokens.get(i).toUpperCase();
			int iOpen = nextSignificant(in_oTokens, i);
			if (!c_oLogicalFunctions.contains(strFunction) || iOpen < 0 || !in_oTokens.get(iOpen).equals("("))
				continue;
			int iClose = iOpen;
			int iDepth = 0;
			int iBy = -1;
			List<Integer> oCommas = new ArrayList<Integer>();
			do
			{
				String strToken = in_oTokens.get(iClose);
				iDepth += strToken.equals("(") ? 1 : strToken.equals(")") ? -1 : 0;
				if (iDepth == 1 && strToken.equals(","))
					oCommas.add(iClose);
				if (iDepth == 1 && strToken.equalsIgnoreCase("BY"))
					iBy = iClose;
				iClose++;
			}
			while (iDepth > 0 && iClose < in_oTokens.size());
			if (iDepth > 0)
				throw new SQLException("[nQSError: 27002] Unbalanced parentheses after " + strFunction, "42000");
			iClose--;
			List<String> oArgs = new ArrayList<String>();
			int iFrom = iOpen + 1;
			oCommas.add(iClose);
			for (int iComma : oCommas)
			{
				oArgs.add(String.join("", in_oTokens.subList(iFrom, iComma)).trim());
				iFrom = iComma + 1;
			}
			String strCall;
			if (strFunction.equals("AGGREGATE"))
				strCall = rewriteAggregate(in_oTokens, iOpen, iBy, iClose);
			else
				strCall = rewriteCall(strFunction, oArgs);
			in_oTokens.subList(i, iClose + 1).clear();
			in_oTokens.add(i, strCall);
		}
	}

	private static String rewriteCall(String in_strFunction, List<String> in_oArgs) throws SQLException
	{
		switch (in_strFunction)
		{
			case "TO_DATETIME":
				if (in_oArgs.size() != 2 || !in_oArgs.get(1).startsWith("'"))
					throw new SQLException("[nQSError: 22023] TO_DATETIME takes a value and a format literal", "42000");
				return "CAST(PARSEDATETIME(" + in_oArgs.get(0) + ", '" + toJavaDateFormat(in_oArgs.get(1)) + "') AS TIMESTAMP)";
			case "TIMESTAMPADD":
			case "TIMESTAMPDIFF":
				if (in_oArgs.size() != 3)
					throw new SQLException("[nQSError: 22023] " + in_strFunction + " takes an interval, and two values", "42000");
				String strInterval = unquote(in_oArgs.get(0)).toUpperCase();
				if (strInterval.startsWith("SQL_TSI_"))
					strInterval = strInterval.substring("SQL_TSI_".length());
				return (in_strFunction.equals("TIMESTAMPADD") ? "DATEADD(" : "DATEDIFF(") + strInterval + ", " + in_oArgs.get(1) + ", " + in_oArgs.get(2) + ")";
			case "QUARTER_OF_YEAR":
				return "QUARTER(" + String.join(", ", in_oArgs) + ")";
			case "WEEK_OF_YEAR":
				return "WEEK(" + String.join(", ", in_oArgs) + ")";
			default:
				// RANK(x): rank 1 for the highest value of x
				return "RANK() OVER (ORDER BY " + String.join(", ", in_oArgs) + " DESC)";
		}
	}

	/** AGGREGATE(F(x) BY [columns]): F of the measure over all rows (of each partition of the columns). */
	private static String rewriteAggregate(List<String> in_oTokens, int in_iOpen, int in_iBy, int in_iClose) throws SQLException
	{
		if (in_iBy < 0)
			throw new SQLException("[nQSError: 22023] AGGREGATE needs BY", "42000");
		String strMeasure = String.join("", in_oTokens.subList(in_iOpen + 1, in_iBy)).trim();
		String strColumns = String.join("", in_oTokens.subList(in_iBy + 1, in_iClose)).trim();
		String strOperation = in_oTokens.get(nextSignificant(in_oTokens, in_iOpen)).toUpperCase();
		String strOuter;
		if (strOperation.equals("SUM") || strOperation.equals("MIN") || strOperation.equals("MAX"))
			strOuter = strOperation;
		else if (strOperation.equals("COUNT"))
			strOuter = "SUM";
		else
			throw new SQLException("[nQSError: 22025] AGGREGATE BY supports SUM, COUNT, MIN and MAX measures: " + strMeasure, "42000");
		return strOuter + "(" + strMeasure + ") OVER (" + (strColumns.isEmpty() ? "" : "PARTITION BY " + strColumns) + ")";
	}

	/** 'yyyy-mm-dd hh:mi:ss' (BI) to yyyy-MM-dd HH:mm:ss (java.text). */
	private static String toJavaDateFormat(String in_strLiteral)
	{
		Matcher oMatcher = c_oDateFormatPart.matcher(unquoteLiteral(in_strLiteral).toLowerCase());
		StringBuffer oFormat = new StringBuffer();
		while (oMatcher.find())
		{
			String strPart = oMatcher.group();
			String strJava = strPart.equals("mm") ? "MM" : strPart.startsWith("hh") ? "HH" : strPart.equals("mi") ? "mm" : strPart;
			oMatcher.appendReplacement(oFormat, strJava);
		}
		oMatcher.appendTail(oFormat);
		return oFormat.toString().replace("'", "''");
	}

	private static String unquoteLiteral(String in_strLiteral)
	{
		return in_strLiteral.substring(1, in_strLiteral.length() - 1).replace("''", "'");
	}
}

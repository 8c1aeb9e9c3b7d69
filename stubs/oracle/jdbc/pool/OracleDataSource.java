// Stand-in for Oracle's JDBC DataSource (oracle.jdbc.pool.OracleDataSource): H2 in Oracle mode, one in-memory
// database per SID of the URL jdbc:oracle:thin:@host:port:SID (the host is never dialled); not the vendor's code.
package oracle.jdbc.pool;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
				"NUMTOYMINTERVAL", "numToYmInterval", "NUMTODSINTERVAL", "numToDsInterval" },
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

	// ALTER SESSION SET <parameter> = <value> becomes the H2 session variable @<parameter>
	@Override
	protected String translateSql(String in_strSql)
	{
		Matcher oMatcher = c_oAlterSession.matcher(in_strSql);
		return oMatcher.matches() ? "SET @" + oMatcher.group(1) + " = " + oMatcher.group(2) : in_strSql;
	}

	@Override
	protected Object answer(Object in_oTarget, Method in_oMethod, Object[] in_aArgs) throws SQLException
	{
		String strName = in_oMethod.getName();
		if (in_oTarget instanceof DatabaseMetaData && strName.equals("getURL"))
		{
			return m_strURL;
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
		return null;
	}
}

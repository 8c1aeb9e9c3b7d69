// Stand-in for a Microsoft SQL Server behind a DataSource: H2 in MSSQLServer mode; not the vendor's code.
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

public class SqlServerDataSource extends StandInDataSource
{
	// the date part of DATEPART / DATENAME is a keyword in SQL Server; H2 reads it as a column, so it is quoted
	private static final Pattern c_oDatePart = Pattern.compile("(?i)\\b(DATEPART|DATENAME)\\s*\\(\\s*(\\w+)\\s*,");

	public SqlServerDataSource()
	{
		// Without a name getConnection throws; SQL Server falls back to the login's default
		// database.
		this(null);
	}

	public SqlServerDataSource(String in_strDatabaseName)
	{
		super("Microsoft SQL Server", ";MODE=MSSQLServer",
			new int[] { 2627, 208, 208, 208, 208, 932, 1408, 1430 }, "%2$s",
			new String[] { "DATEPART", "datePart", "DATENAME", "dateName", "REPLICATE", "replicate" },
			in_strDatabaseName);
	}

	// the query builder calls BAM_WEEK in the schema named after the user
	@Override
	protected void setUp(Connection in_oConnection) throws SQLException
	{
		String strSchema = "\"" + in_oConnection.getMetaData().getUserName() + "\"";
		try (Statement oStatement = in_oConnection.createStatement())
		{
			oStatement.execute("CREATE SCHEMA IF NOT EXISTS " + strSchema);
			oStatement.execute("CREATE ALIAS IF NOT EXISTS " + strSchema + ".BAM_WEEK FOR \"" +
				SqlFunctions.class.getName() + ".bamWeek\"");
		}
	}

	@Override
	protected String translateSql(String in_strSql)
	{
		return c_oDatePart.matcher(in_strSql).replaceAll("$1('$2',");
	}
}

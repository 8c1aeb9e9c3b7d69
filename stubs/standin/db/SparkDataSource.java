// Stand-in for a Spark SQL (Thrift) server behind a DataSource: H2 in MSSQLServer mode (the Spark query builder
// writes SQL Server style SQL: "+" joins strings, ISNULL, LEN); not the vendor's code.
package standin.db;

import java.util.regex.Pattern;

public class SparkDataSource extends StandInDataSource
{
	// a trailing LIMIT n, which H2 does not read in MSSQLServer mode
	private static final Pattern c_oLimit = Pattern.compile("(?i)\\bLIMIT\\s+(\\d+)\\s*$");
	// Hive table DDL: the storage clause of CREATE TABLE (H2 keeps rows its own way) and ALTER TABLE ... ADD COLUMNS
	private static final Pattern c_oRowFormat = Pattern.compile("(?is)^(\\s*CREATE\\s+TABLE\\b.*\\))\\s*ROW\\s+FORMAT\\s+DELIMITED\\b.*$");
	private static final Pattern c_oAddColumns = Pattern.compile("(?i)^(\\s*ALTER\\s+TABLE\\s+\\S+\\s+ADD)\\s+COLUMNS\\s*\\(");

	public SparkDataSource()
	{
		this(null);
	}

	public SparkDataSource(String in_strDatabaseName)
	{
		super("Spark SQL", ";MODE=MSSQLServer",
			new int[] { 2627, 208, 208, 208, 208, 932, 1408, 1430 }, "%2$s",
			new String[] { "ADD_MONTHS", "addMonths", "NUMTOYMINTERVAL", "numToYmInterval",
				"NUMTODSINTERVAL", "numToDsInterval", "MONTHS_BETWEEN", "monthsBetween",
				"DATE_FORMAT", "dateFormat" },
			in_strDatabaseName);
	}

	@Override
	protected String translateSql(String in_strSql)
	{
		String strSql = c_oRowFormat.matcher(in_strSql).replaceAll("$1");
		strSql = c_oAddColumns.matcher(strSql).replaceAll("$1 (");
		// Only a LIMIT ending the text is rewritten; Spark also takes LIMIT inside subqueries.
		return c_oLimit.matcher(strSql).replaceAll("FETCH FIRST $1 ROWS ONLY");
	}
}

// Stand-in for an IBM DB2 server behind a DataSource: H2 in DB2 mode; not the vendor's code.
package standin.db;

public class Db2DataSource extends StandInDataSource
{
	public Db2DataSource()
	{
		this(null);
	}

	public Db2DataSource(String in_strDatabaseName)
	{
		super("DB2", ";MODE=DB2;DEFAULT_NULL_ORDERING=HIGH",
			new int[] { -803, -204, -204, -204, -204, -134, -601, -612 }, "DB2 SQL Error: SQLCODE=%d: %s",
			new String[] { "\"TIMESTAMP\"", "timestamp", "VARCHAR", "varchar", "BAM_WEEK", "bamWeek" },
			in_strDatabaseName);
	}
}

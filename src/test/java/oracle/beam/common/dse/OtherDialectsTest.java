/*
 * Stores four orders through the persistence session on a non-default engine. It then runs
 * modifier queries, statements and function calls through a CommonQueryService wired to that
 * engine, checking the rows rendered as text. runOn does the shared work and returns the service,
 * so each engine's test can add checks of its own. tearDown puts back the default engine, the
 * locator's definitions session and the user, and the static flag s_bDefaultStarted carries the
 * engine's earlier state from runOn to tearDown.
 */
package oracle.beam.common.dse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.DataObjectNotFoundException;
import oracle.beam.common.exceptions.DuplicateIndexException;
import oracle.beam.common.exceptions.UniqueConstraintViolationException;
import oracle.beam.common.expressions.Convert;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.DateColumn;
import oracle.beam.common.model.operations.DecimalColumn;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.commonquery.CommonQueryService;
import oracle.beam.commonquery.CommonQueryServiceImpl;
import oracle.beam.commonquery.execution.biproxy.SQLQueryExectorImpl;
import oracle.beam.commonquery.model.modifier.QueryModelBuilderImpl;
import oracle.beam.commonquery.model.modifier.biproxy.QueryBuilderImpl;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.service.BeamServiceLocator;

import org.junit.After;
import org.junit.Test;

/**
 * Data object storage, a flat and a grouped modifier query on the DB2, SQL Server and Spark engines, each made
 * the default storage engine for the test (the persistence session stores data objects there).
 */
public class OtherDialectsTest
{
	/**
	 * One user whose role is granted actions='*' on OdOrders alone; runOn writes this to a temp
	 * file that a fresh ConfigSession reads, and beam.user makes that user current.
	 */
	private static final String c_strDefinitions =
		"<definitions><user name='od' roles='OdRole'/><grant roles='OdRole' actions='*' dataObjects='OdOrders'/>" +
		" <dataObject name='OdOrders'><column name='ORDER_ID' type='INT'/><column name='REGION' type='VARCHAR'/>" +
		"  <column name='QTY' type='INT'/><column name='PRICE' type='DECIMAL'/><column name='ORDER_DATE' type='DATETIME'/></dataObject>" +
		"</definitions>";
	// each dialect limits the rows its own way: DB2 and SQL Server by maxRows, Spark by topN
	private static final String c_strFlat =
		"<modifier dataObject='OdOrders' maxRows='2' topN='2'><select><field name='ORDER_ID'/><field name='REGION'/>" +
		" <calculated name='AMOUNT'><math op='MUL'><field name='PRICE'/><field name='QTY'/></math></calculated></select>" +
		" <filter><and><compare op='NILIST'><field name='REGION'/><list><value>South</value></list></compare>" +
		"  <compare op='GE'><field name='ORDER_DATE'/><const type='DATETIME'>2024-03-02 00:00:00</const></compare></and></filter>" +
		" <sorts><sort field='ORDER_ID' order='ASC'/></sorts></modifier>";
	/**
	 * Groups by REGION and computes AMOUNT but leaves it out of the columns, so each row is
	 * REGION, REVENUE, ORDERS. Over the four rows AMOUNT is 8.5, 10.1, 7.5 and 81, so East sums to
	 * 16, West to 10.1 and North to 81. All three pass the sum above 10, and the top two by
	 * REVENUE are North 81 with one order and East 16 with two.
	 */
	private static final String c_strGrouped =
		"<modifier type='GROUP' dataObject='OdOrders' maxRows='2' topN='2' topNMeasure='REVENUE'><select><field name='REGION'/>" +
		" <calculated name='AMOUNT' inSelectList='false'><math op='MUL'><field name='PRICE'/><field name='QTY'/></math></calculated></select>" +
		" <groupings><level><group column='REGION' sort='ASC'/></level>" +
		"  <aggregate id='REVENUE'><agg op='SUM'><field name='AMOUNT'/></agg></aggregate>" +
		"  <aggregate id='ORDERS'><agg op='COUNT'><field name='*'/></agg></aggregate></groupings>" +
		" <groupFilter><compare op='GT'><agg op='SUM'><field name='AMOUNT'/></agg><const type='DECIMAL'>10</const></compare></groupFilter></modifier>";

	/**
	 * Whether the default engine was running before runOn replaced it; it is static because runOn,
	 * a static method, sets it for tearDown to read.
	 */
	private static boolean s_bDefaultStarted;

	@After
	public void tearDown() throws Exception
	{
		// the Oracle default engine back as it was (the persistence session forgets what it knew of the other engine)
		StorageEngineFactory.shutdown();
		// Restarts the default engine only if it was running before, so a run that never started
		// it leaves it stopped.
		if (s_bDefaultStarted)
			StorageEngineFactory.startup();
		// Null makes the locator drop the test's session, so the next caller gets a ConfigSession
		// created anew.
		BeamServiceLocator.getInstance().setService("composerAPIService", null);
		System.clearProperty("beam.user");
	}

	@Test
	public void db2() throws Exception
	{
		// Runs the common checks in runOn, then the DATEADD check on the service it returns.
		assertDateAddOfNineArguments(runOn("jdbc/Db2DataSource"));
	}

	@Test
	public void sqlServer() throws Exception
	{
		assertDateAddOfNineArguments(runOn("jdbc/SqlServerDataSource"));
	}

	// DATEADD(date, years, quarters, months, weeks, days, hours, minutes, seconds), as the active-now filter writes it
	private static void assertDateAddOfNineArguments(CommonQueryService in_oService) throws Exception
	{
		// Four zero constants fill years through weeks; with 2 days and 3 hours added, ORDER_ID
		// 1's stamp at 10:00 on day 1 of the month becomes 13:00 on day 3, the single row
		// expected.
		assertEquals("[2024-03-03 13:00:00.0]", rows(in_oService, "<modifier dataObject='OdOrders'><select><calculated name='LATER'>" +
			"<func name='DATEADD'><field name='ORDER_DATE'/>" + "<const type='INTEGER'>0</const>".repeat(4) + "<const type='INTEGER'>2</const>" +
			"<const type='INTEGER'>3</const><const type='INTEGER'>0</const><const type='INTEGER'>0</const></func></calculated></select>" +
			"<filter><compare op='EQ'><field name='ORDER_ID'/><const type='INTEGER'>1</const></compare></filter></modifier>"));
	}

	@Test
	public void spark() throws Exception
	{
		CommonQueryService oService = runOn("jdbc/SparkDataSource");
		// date parts of a time stamp, and the whole quarters between two time stamps
		String strSelect = "";
		// Builds one calculated column over ORDER_DATE for each date-part function, named after
		// the function with a _1 suffix.
		for (String strFunction : new String[] {"DAYOFYEAR", "DAYNAME", "MONTHNAME"})
			strSelect += "<calculated name='" + strFunction + "_1'><func name='" + strFunction + "'><field name='ORDER_DATE'/></func></calculated>";
		// ORDER_ID 1 is stored on day 1 of the third month of a leap year, so its day of the year
		// is 31 + 29 + 1 = 61. Q counts two whole quarters from the constant to that stamp.
		assertEquals("[61 Friday March 2]", rows(oService, "<modifier dataObject='OdOrders'><select>" + strSelect + "<calculated name='Q'>" +
			"<func name='DATEDIFF'><field name='SQL_TSI_QUARTER'/><const type='DATETIME'>2023-07-05 09:30:00</const><field name='ORDER_DATE'/>" +
			"</func></calculated></select><filter><compare op='EQ'><field name='ORDER_ID'/><const type='INTEGER'>1</const></compare></filter></modifier>"));
		// a query that the server refuses
		assertFails(BeamException.class, () -> oService.executeQuery(oService.getQueryModelBuilder().createModelFromSQL("SELECT NO_COLUMN FROM BEAM_DATAOBJECT")));
	}

	/**
	 * Points the definitions, the user and the storage engine at the given JNDI data source,
	 * stores four orders and builds a service on that source. It then checks flat and grouped
	 * queries, the mapping of error codes, a filtered delete and the rows left, and returns the
	 * service. The global state it changes is left for tearDown to restore.
	 */
	private static CommonQueryService runOn(String in_strJndiName) throws Exception
	{
		File oFile = File.createTempFile("definitions", ".xml");
		oFile.deleteOnExit();
		Files.write(oFile.toPath(), c_strDefinitions.getBytes("UTF-8"));
		// The session read from the temp file replaces the locator's own, so lookups of OdOrders
		// and its grant find the test's definitions.
		BeamServiceLocator.getInstance().setService("composerAPIService", new ConfigSession(oFile.getPath()));
		System.setProperty("beam.user", "od");
		// Recorded before shutdown so that tearDown can tell whether to restart the default
		// engine.
		s_bDefaultStarted = StorageEngineFactory.isStarted();
		StorageEngineFactory.shutdown();
		// The chosen data source becomes the storage engine, so the inserts below are stored
		// there.
		StorageEngineFactory.startup(new DataSourceFactory().getDataSource(in_strJndiName));

		DataObjectOperations oOperations = new DataObjectOperations(4);
		// Each row holds ORDER_ID, REGION, QTY and PRICE; PRICE is given as text so that new
		// BigDecimal keeps 10.1 and 4.25 as exact decimals rather than as doubles.
		Object[][] aRows = { { 1, "East", 2, "4.25" }, { 2, "West", 1, "10.1" }, { 3, "East", 3, "2.5" }, { 4, "North", 9, "9" } };
		for (Object[] aRow : aRows)
		{
			DataObjectInsertOperation oInsert = new DataObjectInsertOperation("OdOrders", false);
			oInsert.addInsertColumn(new IntegerColumn("ORDER_ID", ((Integer)aRow[0]).longValue()));
			oInsert.addInsertColumn(new StringColumn("REGION", (String)aRow[1]));
			oInsert.addInsertColumn(new IntegerColumn("QTY", ((Integer)aRow[2]).longValue()));
			oInsert.addInsertColumn(new DecimalColumn("PRICE", new BigDecimal((String)aRow[3])));
			// The day of the month equals the ORDER_ID, so ORDER_ID 1 is the earliest order and
			// the date filter of c_strFlat drops it.
			oInsert.addInsertColumn(new DateColumn("ORDER_DATE", Convert.toDateTime("2024-03-0" + aRow[0] + " 10:00:00")));
			oOperations.add(oInsert);
		}
		// All four inserts go in as one batch of operations through the persistence session.
		new BeamPersistenceClient().getEjbSession().processDataObjectOperations(oOperations);

		// a CommonQueryService on that engine, wired as BeamServiceLocator wires the default one
		SQLQueryExectorImpl oExecutor = new SQLQueryExectorImpl(in_strJndiName);
		// Unlike the locator's wiring, no CQL driver or prediction service is set; the checks
		// below use only queries, statements and the query builder.
		QueryBuilderImpl oBuilder = new QueryBuilderImpl(oExecutor);
		CommonQueryServiceImpl oService = new CommonQueryServiceImpl();
		oService.setMode("biproxy");
		oService.setQueryModelBuilder(new QueryModelBuilderImpl());
		oService.setQueryBuilder(oBuilder);
		oService.setSqlQueryExecutor(oExecutor);
		oService.setPhysicalQueryBuilder(oBuilder);
		oService.setPhysicalQueryExecutor(oExecutor);

		// The date filter drops ORDER_ID 1 and the NILIST of South drops none, leaving 2, 3 and 4
		// in order. Two rows are kept, with AMOUNT as PRICE times QTY: 10.1 × 1 = 10.1 and 2.5 × 3
		// = 7.5.
		assertEquals("[2 West 10.1, 3 East 7.5]", rows(oService, c_strFlat));
		assertEquals("[North 81 1, East 16 2]", rows(oService, c_strGrouped));

		// the engine turns the vendor's error codes into the BeamExceptions of the code
		String strIndex = oService.getQueryBuilder().constructCreateIndexStatement(ConfigSession.getService().findDataObjectByName("OdOrders"),
			ConfigSession.getService().findDataObjectByName("OdOrders").getColumns().subList(1, 2), "OD_REGION_IX");
		// The index covers subList(1, 2), REGION alone; creating it once here makes the repeat
		// below collide with it.
		oService.executeNonQuery(strIndex);
		assertFails(DuplicateIndexException.class, () -> oService.executeNonQuery(strIndex));
		// Copying every row's ID and NAME back into the same table repeats existing IDs, which the
		// engine reports as a unique-constraint violation.
		assertFails(UniqueConstraintViolationException.class,
			() -> oService.executeNonQuery("INSERT INTO BEAM_DATAOBJECT (ID, NAME) SELECT ID, NAME FROM BEAM_DATAOBJECT"));
		// A statement on a table that does not exist maps to DataObjectNotFoundException.
		assertFails(DataObjectNotFoundException.class, () -> oService.executeNonQuery("DELETE FROM OD_NO_SUCH_TABLE"));

		// a delete by a modifier's filter, through the data object's view
		assertEquals(1, oService.executeNonQuery(oService.getQueryModelBuilder().createModelFromModifier("<modifier dataObject='OdOrders'>" +
			"<filter><compare op='EQ'><field name='REGION'/><const>West</const></compare></filter></modifier>")));
		// Only ORDER_ID 2 is in West, so the delete above counts 1 and three IDs remain.
		assertEquals("[1, 3, 4]", rows(oService, "<modifier dataObject='OdOrders'><select><field name='ORDER_ID'/></select>" +
			"<sorts><sort field='ORDER_ID' order='ASC'/></sorts></modifier>"));
		return oService;
	}

	private interface Call
	{
		void run() throws Exception;
	}

	/**
	 * Runs the call and passes only if it throws an instance of the expected class; any other
	 * exception is rethrown. The AssertionError from fail is an Error, not an Exception, so the
	 * catch lets it through and the test fails.
	 */
	private static void assertFails(Class<? extends Exception> in_oExpected, Call in_oCall) throws Exception
	{
		try
		{
			in_oCall.run();
			fail("no " + in_oExpected.getSimpleName());
		}
		catch (Exception e)
		{
			if (!in_oExpected.isInstance(e))
				throw e;
		}
	}

	/**
	 * Runs a modifier and renders each row as its columns joined by single spaces, with the rows
	 * in brackets and comma-separated as List.toString writes them. BigDecimal values lose
	 * trailing zeros and print without an exponent, so 16.00 shows as 16 and 10.10 as 10.1,
	 * whatever scale the engine returns.
	 */
	private static String rows(CommonQueryService in_oService, String in_strModifier) throws Exception
	{
		List<String> lstRows = new ArrayList<String>();
		try (ResultSet oRows = in_oService.executeQuery(in_oService.getQueryModelBuilder().createModelFromModifier(in_strModifier)))
		{
			while (oRows.next())
			{
				StringBuilder oRow = new StringBuilder();
				for (int i = 1; i <= oRows.getMetaData().getColumnCount(); i++)
					oRow.append(i > 1 ? " " : "").append(oRows.getObject(i) instanceof BigDecimal ?
						((BigDecimal)oRows.getObject(i)).stripTrailingZeros().toPlainString() : String.valueOf(oRows.getObject(i)));
				lstRows.add(oRow.toString());
			}
		}
		return lstRows.toString();
	}
}

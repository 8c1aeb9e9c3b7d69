/*
 * Sets up, once per class, a definitions file of users, role grants, data sources and data objects
 * with security filters. It loads six order rows and two region rows and fetches the
 * commonQueryService. Each test builds query models from modifier XML or SQL and compares the
 * resulting rows as text. The beam.user system property selects the user whose roles the service
 * applies, so tests that change it set it back, and the teardown clears it together with the
 * composerAPIService. Many expected results depend on each order's ORDER_DATE lying in this year
 * or a year earlier, and on the South row being hidden from the default user.
 */
package oracle.beam.commonquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.DateColumn;
import oracle.beam.common.model.operations.DecimalColumn;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.security.BEAMAccessViolationException;
import oracle.beam.service.BeamServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries and changes through the "commonQueryService" of BeamServiceLocator on the Oracle stand-in, over rows that the test loads
 * through the persistence session. The user cqalice (role CqSales) may read CqOrders but not its South rows.
 */
public class CommonQueryServiceTest
{
	/**
	 * CqSales sees CqOrders without its South rows. CqNorth sees North or South rows with QTY over
	 * 4 or PRICE over 50. CqAudit may read CqOrders but has no security filter of its own there.
	 * CqSecret has no grant at all, and only CqSales holds every action, on CqScratch alone.
	 */
	private static final String c_strDefinitions = "<definitions>" +
		" <user name='cqalice' roles='CqSales'/> <user name='cqbob' roles='CqAudit'/>" +
		" <user name='cqcarol' roles='CqNorth'/> <grant roles='CqNorth' actions='SELECT' dataObjects='CqOrders,CqOrderView'/>" +
		" <grant roles='CqSales,CqAudit' actions='SELECT' dataObjects='CqOrders'/>" +
		" <grant roles='CqSales' actions='*' dataObjects='CqScratch'/>" +
		" <dataSource name='cqext' jndi='jdbc/ExternalDataSource'/> <dataSource name='cqbeam' jndi='jdbc/BeamDataSource'/>" +
		" <dataObject name='CqOrders'><column name='ID' type='INT'/><column name='REGION' type='VARCHAR'/>" +
		"  <column name='PRODUCT' type='VARCHAR'/><column name='QTY' type='INT'/><column name='PRICE' type='DECIMAL'/>" +
		"  <column name='ORDER_DATE' type='DATETIME'/>" +
		"  <securityFilter role='CqSales'><compare op='NE'><field name='REGION'/><const>South</const></compare></securityFilter>" +
		"  <securityFilter role='CqNorth'><and><or><compare op='EQ'><field name='REGION'/><const>North</const></compare>" +
		"   <compare op='EQ'><field name='REGION'/><const>South</const></compare></or><or><compare op='GT'><field name='QTY'/>" +
		"   <const type='INTEGER'>4</const></compare><compare op='GT'><field name='PRICE'/><const type='INTEGER'>50</const></compare></or></and></securityFilter>" +
		" </dataObject>" +
		" <dataObject name='CqScratch'><column name='ID' type='INT'/><column name='REGION' type='VARCHAR'/></dataObject>" +
		" <dataObject name='CqRegions'><column name='RNAME' type='VARCHAR'/><column name='MANAGER' type='VARCHAR'/></dataObject>" +
		" <dataObject name='CqOrderView' type='logical'><source dataObject='CqOrders'/></dataObject>" +
		" <dataObject name='CqSecret'><column name='ID' type='INT'/></dataObject></definitions>";
	/**
	 * AMOUNT = PRICE × QTY, so orders 1 to 6 give 25, 36, 17.5, 99.9, 60 and 48.
	 */
	private static final String c_strAmount =
		"<calculated name='AMOUNT'><math op='MUL'><field name='PRICE'/><field name='QTY'/></math></calculated>";

	private static CommonQueryService s_oService;

	@BeforeClass
	public static void setUp() throws Exception
	{
		File oFile = File.createTempFile("cqdefinitions", ".xml");
		oFile.deleteOnExit();
		Files.write(oFile.toPath(), c_strDefinitions.getBytes("UTF-8"));
		BeamServiceLocator.getInstance().setService("composerAPIService", new ConfigSession(oFile.getPath()));
		// The service applies the roles of the user named here, CqSales for the tests that keep
		// it.
		System.setProperty("beam.user", "cqalice");
		// ID, REGION, PRODUCT, QTY, PRICE, years ago
		String[] astrRows = "1,East,Widget,10,2.50,0 2,East,Gadget,3,12.00,1 3,West,Widget,7,2.50,0 4,West,Gizmo,1,99.90,1 5,North,Gadget,5,12.00,0 6,South,Widget,20,2.40,1".split(" ");
		DataObjectOperations oOperations = new DataObjectOperations(astrRows.length);
		for (String strRow : astrRows)
		{
			String[] astrValues = strRow.split(",");
			Calendar oDate = Calendar.getInstance();
			// Zero or one year back from the time of setup, which the AGO, activeNow and outlier
			// checks rely on.
			oDate.add(Calendar.YEAR, -Integer.parseInt(astrValues[5]));
			// Subtracting ID minutes gives each row its own time, so rows of the same period still
			// differ in ORDER_DATE; row 5, for example, lies five minutes before setup.
			oDate.add(Calendar.MINUTE, -Integer.parseInt(astrValues[0]));
			DataObjectInsertOperation oInsert = insert("CqOrders", Long.parseLong(astrValues[0]), astrValues[1]);
			oInsert.addInsertColumn(new StringColumn("PRODUCT", astrValues[2]));
			oInsert.addInsertColumn(new IntegerColumn("QTY", Long.parseLong(astrValues[3])));
			oInsert.addInsertColumn(new DecimalColumn("PRICE", new BigDecimal(astrValues[4])));
			oInsert.addInsertColumn(new DateColumn("ORDER_DATE", oDate.getTime()));
			oOperations.add(oInsert);
		}
		for (String strRegion : new String[] {"East,Ann", "West,Bob"})
		{
			DataObjectInsertOperation oInsert = new DataObjectInsertOperation("CqRegions", false);
			oInsert.addInsertColumn(new StringColumn("RNAME", strRegion.split(",")[0]));
			oInsert.addInsertColumn(new StringColumn("MANAGER", strRegion.split(",")[1]));
			oOperations.add(oInsert);
		}
		// The orders and regions are all inserted in one batch.
		new BeamPersistenceClient().getEjbSession().processDataObjectOperations(oOperations);
		s_oService = (CommonQueryService)BeamServiceLocator.getInstance().getService("commonQueryService");
	}

	@AfterClass
	public static void tearDown()
	{
		BeamServiceLocator.getInstance().setService("composerAPIService", null);
		System.clearProperty("beam.user");
	}

	private static DataObjectInsertOperation insert(String in_strDataObject, long in_lId, String in_strRegion)
	{
		DataObjectInsertOperation oInsert = new DataObjectInsertOperation(in_strDataObject, false);
		oInsert.addInsertColumn(new IntegerColumn("ID", in_lId));
		oInsert.addInsertColumn(new StringColumn("REGION", in_strRegion));
		return oInsert;
	}

	/**
	 * Joins columns with '|' and rows with ';', with no trailing separator, reading every value
	 * with getString, and closes the result set. An empty result gives "", and rows (1, East) and
	 * (2, West) give "1|East;2|West".
	 */
	static String rows(ResultSet in_oRows) throws Exception
	{
		StringBuilder oText = new StringBuilder();
		try (ResultSet oRows = in_oRows)
		{
			while (oRows.next())
			{
				for (int i = 1; i <= oRows.getMetaData().getColumnCount(); i++)
					oText.append(i > 1 ? "|" : oText.length() > 0 ? ";" : "").append(oRows.getString(i));
			}
		}
		return oText.toString();
	}

	private static QueryModel model(String in_strModifier) throws Exception
	{
		return s_oService.getQueryModelBuilder().createModelFromModifier(in_strModifier);
	}

	@Test
	public void flatQueryWithCalculatedFieldInListParameterSortAndTopN() throws Exception
	{
		final List<String> lstRecords = new ArrayList<String>();
		Logger oDiagnostics = Logger.getLogger("oracle.beam.diagnostics.COMMON_QUERY");
		// Only keeps each record's message in lstRecords and writes nothing.
		Handler oHandler = new StreamHandler()
		{
			public void publish(LogRecord in_oRecord) { lstRecords.add(in_oRecord.getMessage()); }
		};
		oDiagnostics.addHandler(oHandler);
		// Lowered to FINE so the timing record is published. setLevel(null) in the finally block
		// makes the logger follow its parent's level again.
		oDiagnostics.setLevel(Level.FINE);
		try
		{
			// South (48) is hidden by the security filter of the user's role
			assertEquals("4|West|99.9;1|East|25", rows(s_oService.executeQuery(model(
				"<modifier dataObject='CqOrders' queryName='CqTop' topN='2'><parameters><parameter name='products'>" +
				"<value>Widget</value><value>Gizmo</value></parameter></parameters>" +
				"<select><field name='ID'/><field name='REGION'/>" + c_strAmount + "</select><filter><and>" +
				"<compare op='INLIST'><field name='REGION'/><list><value>East</value><value>West</value><value>South</value></list></compare>" +
				"<compare op='EQ'><field name='PRODUCT'/><param name='products'/></compare></and></filter>" +
				"<sorts><sort field='AMOUNT' order='DESC'/></sorts></modifier>"))));
		}
		finally
		{
			oDiagnostics.setLevel(null);
			oDiagnostics.removeHandler(oHandler);
		}
		// Exactly one timing record is expected, and its text carries the query name, AMOUNT's
		// expression as (PRICE*QTY) and a numeric EXECUTION_TIME.
		assertEquals(1, lstRecords.size());
		assertTrue(lstRecords.get(0), lstRecords.get(0).matches("COMMON_QUERY QueryExecutionTime .*CqTop.*\\(PRICE\\*QTY\\).*EXECUTION_TIME=\\d+.*"));
	}

	@Test
	public void lookupJoinsAnotherDataObjectAndDistinctFoldsRows() throws Exception
	{
		// The visible regions are East, West and North. North has no CqRegions row, so its
		// looked-up MANAGER is null, and distinct folds the several orders of a region into one
		// row.
		assertEquals("East|Ann;North|null;West|Bob", rows(s_oService.executeQuery(model(
			"<modifier dataObject='CqOrders' distinct='true'><select><field name='REGION'/><field name='MANAGER'/></select>" +
			"<lookups><lookup field='MANAGER' dataset='CqRegions' alias='R' column='MANAGER' primaryKeys='RNAME' foreignKeys='REGION'/></lookups>" +
			"<sorts><sort field='REGION' order='ASC'/></sorts></modifier>"))));
	}

	@Test
	public void groupedQueryWithGroupFilterAndAgoAndOutliers() throws Exception
	{
		// this year's revenue per region and, by AGO, last year's; West (17.5 this year) fails the group filter
		int iYear = Calendar.getInstance().get(Calendar.YEAR);
		String strAgo = "<modifier type='GROUP' dataObject='CqOrders'><select><field name='%1$s'/>" +
			c_strAmount.replace("'>", "' inSelectList='false'>") + "</select>" +
			"<groupings><level><group column='%1$s' sort='ASC'/></level>" +
			"<aggregate id='REVENUE'><agg op='SUM'><field name='AMOUNT'/></agg></aggregate>" +
			"<calculatedAggregate id='LAST_YEAR'><func name='AGO'><agg op='SUM'><field name='AMOUNT'/></agg>" +
			"<func name='YEAR'><field name='ORDER_DATE'/></func><const type='INTEGER'>1</const></func></calculatedAggregate>" +
			"</groupings>%2$s</modifier>";
		// This year's amounts are East 25, West 17.5 and North 60, and last year's are East 36 and
		// West 99.9. West's 17.5 is not above 20, which leaves East 25|36 and North 60|null, each
		// ending with the current year.
		assertEquals("East|25|36|" + iYear + ";North|60|null|" + iYear, rows(s_oService.executeQuery(model(String.format(strAgo, "REGION",
			"<groupFilter><compare op='GT'><agg op='SUM'><field name='AMOUNT'/></agg><const type='DECIMAL'>20</const></compare></groupFilter>")))));
		// at week level, every part numbers the weeks as the level column does (TO_CHAR 'WW', never the ISO week 'IW')
		String strWeek = String.format(strAgo.replace("'YEAR'", "'WEEK'"), "REGION", "");
		assertTrue(!s_oService.getQueryBuilder().getSQL(model(strWeek)).contains("IW"));
		// Counts weeks in seven-day blocks from the first day of the year, as the level column
		// does: day 15 gives (15 - 1) / 7 + 1 = 3.
		int iWeek = (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1) / 7 + 1;
		// Without the group filter West returns, and LAST_YEAR is null in every row at this level.
		assertEquals("East|25|null|" + iWeek + ";North|60|null|" + iWeek + ";West|17.5|null|" + iWeek, rows(s_oService.executeQuery(model(strWeek))));
		// by product, where this year's Widget group holds two rows of different times
		assertEquals("Gadget|60|36|" + iYear + ";Widget|42.5|null|" + iYear, rows(s_oService.executeQuery(model(String.format(strAgo, "PRODUCT", "")))));

		// amounts 25, 36, 17.5, 99.9, 60 (mean 47.68): those more than 20% above the mean, with their rank
		ResultSet oRows = s_oService.executeQuery(model("<modifier dataObject='CqOrders'><select><field name='ID'/>" + c_strAmount +
			"<calculated name='VAR'><func name='VARIANCESFROMMEAN'><field name='AMOUNT'/></func></calculated>" +
			"<calculated name='DEV'><func name='STDDEVSFROMMEAN'><field name='AMOUNT'/></func></calculated>" +
			"<calculated name='RNK'><func name='RANK'><field name='AMOUNT'/></func></calculated></select>" +
			"<filter><compare op='GT'><field name='VAR'/><const type='DECIMAL'>20</const></compare></filter>" +
			"<sorts><sort field='ID' order='ASC'/></sorts></modifier>"));
		// VAR is the percentage above the mean: (99.9 - 47.68) / 47.68 × 100 = 109.52 and (60 -
		// 47.68) / 47.68 × 100 = 25.84, while every other row falls below 20. RNK ranks amounts
		// ascending, so 99.9 is 5th and 60 is 4th.
		double[][] aExpected = { { 4, 109.52, 1.567, 5 }, { 5, 25.84, 0.370, 4 } };
		for (double[] aRow : aExpected)
		{
			assertTrue(oRows.next());
			for (int i = 0; i < aRow.length; i++)
				assertEquals(aRow[i], oRows.getDouble(new String[] { "ID", "VAR", "DEV", "RNK" }[i]), 0.005);
		}
		assertTrue(!oRows.next());
		oRows.close();
	}

	@Test
	public void specialValuesAmongParameterValuesLookupsInFiltersAndMathAndDateAddOfQuartersAndMonths() throws Exception
	{
		// NULL beside a value in one parameter: REGION neither NULL nor East
		assertEquals("3;4;5", rows(s_oService.executeQuery(model("<modifier dataObject='CqOrders'><parameters><parameter name='r'>" +
			"<null/><value>East</value></parameter></parameters><select><field name='ID'/></select><filter><compare op='NE'>" +
			"<field name='REGION'/><param name='r'/></compare></filter><sorts><sort field='ID' order='ASC'/></sorts></modifier>"))));
		// ALL on a looked-up column, math on it (not a dataset field) and DATEADD of a quarter and a month (plain constants count as months)
		String strZero = "<const type='INTEGER'>0</const>", strOne = "<const type='INTEGER'>1</const>";
		// ALL lets the MANAGER condition pass every row, and ID < 3 keeps rows 1 and 2, both East.
		// X is therefore the East manager with '!' appended, and distinct keeps both rows because
		// their IDs differ.
		assertEquals("1|Ann!|2024-03-31 00:00:00;2|Ann!|2024-03-31 00:00:00", rows(s_oService.executeQuery(model("<modifier dataObject='CqOrders' distinct='true'>" +
			"<datasetFields><field name='ID' type='INTEGER'/></datasetFields><parameters><parameter name='m'><all/></parameter></parameters>" +
			"<select><field name='ID'/><calculated name='X'><math op='ADD'><field name='MANAGER'/><const>!</const></math></calculated>" +
			"<calculated name='D'><func name='DATEADD'><const type='DATETIME'>2024-01-31 00:00:00</const>" + strZero + strOne + strOne +
			strZero.repeat(5) + "</func></calculated></select><filter><and><compare op='EQ'><field name='MANAGER'/><param name='m'/></compare>" +
			"<compare op='LT'><field name='ID'/><const type='INTEGER'>3</const></compare></and></filter>" +
			"<lookups><lookup field='MANAGER' dataset='CqRegions' alias='R' column='MANAGER' primaryKeys='RNAME' foreignKeys='REGION'/></lookups>" +
			"<sorts><sort field='ID' order='ASC'/></sorts></modifier>"))));
	}

	@Test
	public void activeNowKeepsTheLastPeriodAndCaseWithoutElseGivesNull() throws Exception
	{
		// the rows of a year ago are older than a day
		assertEquals("1|many;3|many;5|null", rows(s_oService.executeQuery(model("<modifier dataObject='CqOrders'><select><field name='ID'/>" +
			"<calculated name='SIZE'><case><when><compare op='GT'><field name='QTY'/><const type='INTEGER'>5</const></compare></when>" +
			"<then><const>many</const></then></case></calculated></select><activeNow field='ORDER_DATE' period='DAY' offset='1'/>" +
			"<sorts><sort field='ID' order='ASC'/></sorts></modifier>"))));
	}

	@Test
	public void timestampDiffCountsWholeQuartersAndYears() throws Exception
	{
		// 5.9 months and 20.9 months
		String strDiff = "<calculated name='IN_%1$s'><func name='DATEDIFF'><field name='SQL_TSI_%1$s'/><const type='DATETIME'>%2$s</const>" +
			"<const type='DATETIME'>2024-03-01 00:00:00</const></func></calculated>";
		// Only whole periods count, so 5.9 months is 1 quarter, not 2, and 20.9 months is 1 year,
		// not 2. The ID = 1 filter makes this a single row.
		assertEquals("1|1", rows(s_oService.executeQuery(model("<modifier dataObject='CqOrders'><select>" + String.format(strDiff, "QUARTER", "2023-09-05 00:00:00") +
			String.format(strDiff, "YEAR", "2022-06-05 00:00:00") + "</select><filter><compare op='EQ'><field name='ID'/><const type='INTEGER'>1</const>" +
			"</compare></filter></modifier>"))));
	}

	@Test
	public void queryMetadataGivesTheColumnsAndTypes() throws Exception
	{
		QueryMetaData oMetaData = s_oService.getQueryMetadata(model("<modifier dataObject='CqOrders'><select><field name='ID'/>" +
			"<field name='REGION'/>" + c_strAmount + "<field name='ORDER_DATE'/></select></modifier>"));
		StringBuilder oColumns = new StringBuilder();
		for (int i = 1; i <= oMetaData.getColumnCount(); i++)
			oColumns.append(oMetaData.getColumnLabel(i)).append(':').append(oMetaData.getColumnType(i)).append(' ');
		oMetaData.close();
		// AMOUNT, computed from a DECIMAL and an INT, is reported as NUMERIC like ID, and
		// ORDER_DATE as TIMESTAMP.
		assertEquals("ID:" + Types.NUMERIC + " REGION:" + Types.VARCHAR + " AMOUNT:" + Types.NUMERIC + " ORDER_DATE:" + Types.TIMESTAMP + " ",
			oColumns.toString());
	}

	@Test
	public void sqlTextAndChanges() throws Exception
	{
		String strOrders = s_oService.getDatasetID("CqOrders");
		QueryModelBuilder oBuilder = s_oService.getQueryModelBuilder();
		// The ? marker takes the argument 3 and selects row 3, which is West with QTY 7.
		assertEquals("West|7", rows(s_oService.executeQuery(oBuilder.createModelFromSQL("SELECT REGION, QTY FROM " + strOrders + " WHERE ID = ?"), 3)));

		DataObjectOperations oOperations = new DataObjectOperations(4);
		// CqScratch gets IDs 11 to 14, where 12 is West, 14 is North, and 11 and 13 are East.
		for (int i = 11; i <= 14; i++)
			oOperations.add(insert("CqScratch", i, i == 12 ? "West" : i == 14 ? "North" : "East"));
		for (String strRegion : new String[] {"East,Ann", "West,Bob"})
		{
			DataObjectInsertOperation oInsert = new DataObjectInsertOperation("CqRegions", false);
			oInsert.addInsertColumn(new StringColumn("RNAME", strRegion.split(",")[0]));
			oInsert.addInsertColumn(new StringColumn("MANAGER", strRegion.split(",")[1]));
			oOperations.add(oInsert);
		}
		new BeamPersistenceClient().getEjbSession().processDataObjectOperations(oOperations);
		String strScratch = s_oService.getDatasetID("CqScratch");
		// A modifier with no select list, run through executeNonQuery, deletes its matching rows,
		// here the two East rows 11 and 13.
		assertEquals(2, s_oService.executeNonQuery(model("<modifier dataObject='CqScratch'><filter><compare op='EQ'>" +
			"<field name='REGION'/><const>East</const></compare></filter></modifier>")));
		assertEquals(1, s_oService.executeNonQuery("DELETE FROM " + strScratch + " WHERE ID = ?", 12));
		// After the two deletes only row 14 is left.
		assertEquals("14|North", rows(s_oService.executePhysicalQuery(oBuilder.createModelFromSQL("SELECT ID, REGION FROM " + strScratch))));
		assertEquals(1, s_oService.executePhysicalNonQuery("DELETE FROM " + strScratch + " WHERE REGION = ?", "North"));
		// The physical delete removed the last row, so COUNT(*) gives 0.
		assertEquals("0", rows(s_oService.executeQuery(oBuilder.createModelFromSQL("SELECT COUNT(*) FROM " + strScratch))));
	}

	@Test
	public void opaqueQueriesRunOnTheListedDataSourceWithPlaceholders() throws Exception
	{
		String strModifier = "<modifier dataSource='cqbeam' selectAll='true'><select/><parameters>" +
			"<parameter name='region'>%s</parameter><parameter name='product'><value>Gadget</value></parameter></parameters>" +
			"<opaqueSql>SELECT ID FROM $[do(CqOrders)] WHERE REGION = $[param(region)] AND PRODUCT = $[param(product)] " +
			"AND ID NOT IN (SELECT ID FROM $[do(CqScratch)]) ORDER BY ID</opaqueSql></modifier>";
		// Region East with product Gadget selects row 2 only. With ALL for region, Gadget matches
		// row 2 (East) and row 5 (North). The NOT IN subquery excludes none of the order IDs 1 to
		// 6.
		assertEquals("2", rows(s_oService.executeQuery(model(String.format(strModifier, "<value>East</value>")))));
		assertEquals("2;5", rows(s_oService.executeQuery(model(String.format(strModifier, "<all/>")))));

		// a table that only the database of jdbc/ExternalDataSource has; a parameter without a modifier selects all
		try (Connection oConnection = ((DataSource)new InitialContext().lookup("jdbc/ExternalDataSource")).getConnection();
			Statement oStatement = oConnection.createStatement())
		{
			oStatement.execute("CREATE TABLE CQ_EXTERNAL (NAME VARCHAR(20))");
			oStatement.execute("INSERT INTO CQ_EXTERNAL VALUES ('b'), ('a')");
		}
		// No value is given for the name parameter, so its condition passes every row and both
		// names come back, sorted.
		assertEquals("a;b", rows(s_oService.executeQuery(s_oService.getQueryModelBuilder().createModelFromSQL("cqext",
			"SELECT NAME FROM CQ_EXTERNAL WHERE NAME = $[param(name)] ORDER BY NAME"))));
		// with arguments bound to the markers
		assertEquals("a", rows(s_oService.executeQuery(s_oService.getQueryModelBuilder().createModelFromSQL("cqext",
			"SELECT NAME FROM CQ_EXTERNAL WHERE NAME = ?"), "a")));
		// An opaque modifier also binds the extra argument to its ? marker, here selecting b.
		assertEquals("b", rows(s_oService.executeQuery(model("<modifier dataSource='cqext' selectAll='true'><select/>"
			+ "<opaqueSql>SELECT NAME FROM CQ_EXTERNAL WHERE NAME = ?</opaqueSql></modifier>"), "b")));
	}

	/**
	 * Passes only when the call throws BEAMAccessViolationException; any other exception
	 * propagates and fails the test.
	 */
	private static void assertRefused(Callable<?> in_oCall) throws Exception
	{
		try
		{
			in_oCall.call();
			fail("access violation expected");
		}
		catch (BEAMAccessViolationException e)
		{
		}
	}

	@Test
	public void accessFollowsTheUsersRoles() throws Exception
	{
		// no role may read CqSecret; CqSales may not delete from CqOrders
		assertRefused(() -> s_oService.executeQuery(model("<modifier dataObject='CqSecret'><select><field name='ID'/></select></modifier>")));
		// Run as a non-query, a modifier without a select list is a delete, which CqSales'
		// SELECT-only grant on CqOrders refuses.
		assertRefused(() -> s_oService.executeNonQuery(model("<modifier dataObject='CqOrders'/>")));
		// cqbob may read CqOrders, but it has security filters and none of his roles'
		System.setProperty("beam.user", "cqbob");
		try
		{
			// The result is the empty string: no row is returned.
			assertEquals("", rows(s_oService.executeQuery(model("<modifier dataObject='CqOrders'><select><field name='ID'/></select></modifier>"))));
			// a logical data object's source keeps a security filter that only nests conditions
			System.setProperty("beam.user", "cqcarol");
			// CqNorth's filter keeps North or South rows with QTY over 4 or PRICE over 50, which
			// are row 5 (North, QTY 5) and row 6 (South, QTY 20). Row 6 also shows that CqSales'
			// filter against South does not apply to this user.
			assertEquals("5;6", rows(s_oService.executeQuery(model("<modifier dataObject='CqOrderView'><select><field name='ID'/></select>"
				+ "<sorts><sort field='ID' order='ASC'/></sorts></modifier>"))));
		}
		finally
		{
			// Back to the CqSales user set in setup, which the other tests expect.
			System.setProperty("beam.user", "cqalice");
		}
	}
}

/*
 * Runs the common query service in "bi" mode against one shared set of BiOrders rows. setUpClass
 * writes the definitions to a temp file and registers them as composerAPIService. It sets the
 * user, mode, impersonation password and CQ pool properties, clears the cached commonQueryService,
 * looks the service up again and inserts five rows. Each test then builds query models from
 * modifier XML through the shared service. Result sets are compared as text made by rows().
 * tearDownClass clears the same properties and both service entries so later test classes do not
 * run in bi mode.
 */
package oracle.beam.commonquery.execution.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Types;

import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.expressions.Convert;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.common.modifier.RPDCalculatedRecordFieldInfo;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.DecimalColumn;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.commonquery.CommonQueryService;
import oracle.beam.commonquery.ConnectionParam;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryMetaData;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.model.modifier.QueryModelImpl;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.cqservice.services.CQService;
import oracle.beam.cqservice.services.QueryInfo;
import oracle.beam.service.BeamServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The "bi" mode of the common query service: logical SQL on the BI server stand-in, CQL DDL through its physical pool. */
public class BiModeTest
{
	/**
	 * User biuser gets SELECT on BiOrders only through role BiRole; the four columns are the ones
	 * the modifiers below refer to.
	 */
	private static final String c_strDefinitions =
		"<definitions><user name='biuser' roles='BiRole'/><grant roles='BiRole' actions='SELECT' dataObjects='BiOrders'/>" +
		" <dataObject name='BiOrders'><column name='ID' type='INT'/><column name='REGION' type='VARCHAR'/>" +
		"  <column name='QTY' type='INT'/><column name='PRICE' type='DECIMAL'/></dataObject></definitions>";
	/**
	 * Returns three columns, ID, REGION and AMOUNT = PRICE * QTY, because LABEL is left out of the
	 * select list; for example, row 4 gives 2 * 99.90 = 199.8. The INLIST filter drops row 3
	 * (North), and the rows are sorted by ID.
	 */
	private static final String c_strFlat =
		"<modifier dataObject='BiOrders' subjectArea='BiSA' queryId='BiFlat'><select><field name='ID'/><field name='REGION'/>" +
		" <calculated name='AMOUNT'><math op='MUL'><field name='PRICE'/><field name='QTY'/></math></calculated>" +
		" <calculated name='LABEL' inSelectList='false'><func name='IFNULL'><field name='REGION'/><const>none</const></func></calculated></select>" +
		" <filter><compare op='INLIST'><field name='REGION'/><list><value>East</value><value>West</value></list></compare></filter>" +
		" <sorts><sort field='ID' order='ASC'/></sorts></modifier>";
	/**
	 * Groups by REGION and reports SUM(AMOUNT) as REVENUE and COUNT(*) as ORDERS, keeping only
	 * groups whose sum is over 50. East is 25 + 199.8 = 224.8 over 2 orders and North is 60 over
	 * 1, while West is 36 + 11.5 = 47.5 and is filtered out.
	 */
	private static final String c_strGrouped =
		"<modifier type='GROUP' dataObject='BiOrders'><select><field name='REGION'/>" +
		" <calculated name='AMOUNT' inSelectList='false'><math op='MUL'><field name='PRICE'/><field name='QTY'/></math></calculated></select>" +
		" <groupings><level><group column='REGION' sort='ASC'/></level>" +
		"  <aggregate id='REVENUE'><agg op='SUM'><field name='AMOUNT'/></agg></aggregate>" +
		"  <aggregate id='ORDERS'><agg op='COUNT'><field name='*'/></agg></aggregate></groupings>" +
		" <groupFilter><compare op='GT'><agg op='SUM'><field name='AMOUNT'/></agg><const type='DECIMAL'>50</const></compare></groupFilter></modifier>";

	/**
	 * Resolved once in setUpClass after the bi properties are set, then shared by every test.
	 */
	private static CommonQueryService s_oService;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		File oFile = File.createTempFile("bidefinitions", ".xml");
		oFile.deleteOnExit();
		Files.write(oFile.toPath(), c_strDefinitions.getBytes("UTF-8"));
		BeamServiceLocator.getInstance().setService("composerAPIService", new ConfigSession(oFile.getPath()));
		System.setProperty("beam.user", "biuser");
		System.setProperty("beam.commonquery.mode", "bi");
		System.setProperty("biserver.impersonated.user.password", "bipassword");
		System.setProperty("biserver.cq.connection", "BiCQ.pool");
		// Setting the entry to null before the lookup leaves getService to supply a service under
		// the properties just set; the first test checks that its builder is the bi
		// QueryBuilderImpl.
		BeamServiceLocator.getInstance().setService("commonQueryService", null);
		s_oService = (CommonQueryService)BeamServiceLocator.getInstance().getService("commonQueryService");

		// Each string is ID,REGION,QTY,PRICE split on commas, so no value may contain a comma.
		String[] astrRows = { "1,East,10,2.50", "2,West,3,12.00", "3,North,5,12.00", "4,East,2,99.90", "5,West,1,11.50" };
		DataObjectOperations oOperations = new DataObjectOperations(astrRows.length);
		for (String strRow : astrRows)
		{
			String[] astrValues = strRow.split(",");
			DataObjectInsertOperation oInsert = new DataObjectInsertOperation("BiOrders", false);
			oInsert.addInsertColumn(new IntegerColumn("ID", Long.parseLong(astrValues[0])));
			oInsert.addInsertColumn(new StringColumn("REGION", astrValues[1]));
			oInsert.addInsertColumn(new IntegerColumn("QTY", Long.parseLong(astrValues[2])));
			oInsert.addInsertColumn(new DecimalColumn("PRICE", Convert.toDecimal(astrValues[3])));
			oOperations.add(oInsert);
		}
		// All five inserts go in one batch through the persistence EJB session, before any test
		// runs.
		new BeamPersistenceClient().getEjbSession().processDataObjectOperations(oOperations);
	}

	@AfterClass
	public static void tearDownClass()
	{
		System.clearProperty("beam.user");
		System.clearProperty("beam.commonquery.mode");
		System.clearProperty("biserver.impersonated.user.password");
		System.clearProperty("biserver.cq.connection");
		// Both service entries are nulled, so the next class that looks them up does not inherit
		// this class's bi service or definitions.
		BeamServiceLocator.getInstance().setService("commonQueryService", null);
		BeamServiceLocator.getInstance().setService("composerAPIService", null);
	}

	private static QueryModel model(String in_strModifier) throws Exception
	{
		return s_oService.getQueryModelBuilder().createModelFromModifier(in_strModifier);
	}

	/**
	 * Renders a result set as text, joining columns with '|' and ending each row with ';'. Every
	 * Number is printed as a double, so an INT 1 and a DECIMAL 1 both read "1.0" whatever JDBC
	 * type the driver returns. An empty result gives "". The try-with-resources closes the result
	 * set even when reading fails.
	 */
	private static String rows(ResultSet in_oRows) throws Exception
	{
		StringBuilder oText = new StringBuilder();
		try (ResultSet oRows = in_oRows)
		{
			int iColumns = oRows.getMetaData().getColumnCount();
			while (oRows.next())
			{
				for (int i = 1; i <= iColumns; i++)
					oText.append(i > 1 ? "|" : "").append(oRows.getObject(i) instanceof Number ? ((Number)oRows.getObject(i)).doubleValue() : oRows.getObject(i));
				oText.append(';');
			}
		}
		return oText.toString();
	}

	@Test
	public void flatAndGroupedModifiersRunAsLogicalSqlOnTheBiServer() throws Exception
	{
		assertTrue(s_oService.getQueryBuilder() instanceof oracle.beam.commonquery.model.modifier.bi.QueryBuilderImpl);
		assertEquals("1.0|East|25.0;2.0|West|36.0;4.0|East|199.8;5.0|West|11.5;", rows(s_oService.executeQuery(model(c_strFlat))));
		// Column order is REGION, REVENUE, ORDERS, and groups come out ascending by REGION as the
		// group sort asks.
		assertEquals("East|224.8|2.0;North|60.0|1.0;", rows(s_oService.executeQuery(model(c_strGrouped))));
		// text added to a field that the declared dataset fields leave out
		assertEquals("1.0|East!;2.0|West!;3.0|North!;4.0|East!;5.0|West!;", rows(s_oService.executeQuery(model("<modifier dataObject='BiOrders'>" +
			"<datasetFields><field name='ID' type='INTEGER'/></datasetFields><select><field name='ID'/><calculated name='X'><math op='ADD'>" +
			"<field name='REGION'/><const>!</const></math></calculated></select><sorts><sort field='ID' order='ASC'/></sorts></modifier>"))));
	}

	@Test
	public void getQueryMetadataDescribesTheLogicalQuery() throws Exception
	{
		// Metadata is taken for the grouped model without fetching rows; the finally block closes
		// it even when an assertion fails.
		QueryMetaData oMetaData = s_oService.getQueryMetadata(model(c_strGrouped));
		try
		{
			assertEquals(3, oMetaData.getColumnCount());
			assertEquals("REGION", oMetaData.getColumnLabel(1));
			assertEquals("REVENUE", oMetaData.getColumnLabel(2));
			assertEquals(Types.VARCHAR, oMetaData.getColumnType(1));
			// Column 3 is the COUNT aggregate ORDERS, reported as NUMERIC rather than an integer
			// type.
			assertEquals(Types.NUMERIC, oMetaData.getColumnType(3));
		}
		finally
		{
			oMetaData.close();
		}
	}

	@Test
	public void getConnectionLeasesAPooledBiConnectionWithTheQueryBuilder() throws Exception
	{
		// In bi mode the returned connection is this package's ConnectionImpl, which exposes the
		// pooled JDBC connection and turns a model into logical SQL with getSQL.
		ConnectionImpl oFirst = (ConnectionImpl)s_oService.getConnection();
		java.sql.Connection oJdbc = oFirst.getJdbcConnection();
		assertFalse(oJdbc.isClosed());
		try (ResultSet oRows = oJdbc.createStatement().executeQuery(oFirst.getSQL(model(c_strFlat))))
		{
			assertEquals("1.0|East|25.0;2.0|West|36.0;4.0|East|199.8;5.0|West|11.5;", rows(oRows));
		}
		// a leased connection is not handed out twice; closing gives it back for the next lease
		java.sql.Connection oSecond = s_oService.getConnection().getJdbcConnection();
		// While the first connection is still leased, a second lease must be a different object.
		assertNotSame(oJdbc, oSecond);
		oJdbc.close();
		assertTrue(oJdbc.isClosed());
		// After close the same object reports closed yet comes back on the next lease, so close
		// returns it to the pool instead of ending it.
		assertSame(oJdbc, s_oService.getConnection().getJdbcConnection());
		oJdbc.close();
		oSecond.close();
		// an error on the BI server ends in CommonQueryException and gives the connection back
		try
		{
			// NO_SUCH_COLUMN is unknown to the BI server, so execution fails there.
			s_oService.executeQuery(model("<modifier dataObject='BiOrders'><select><field name='NO_SUCH_COLUMN'/></select></modifier>"));
			fail();
		}
		catch (BeamException e)
		{
			assertEquals("CommonQueryException", e.getKey());
		}
		// The failed query still handed its leased connection back, so the next lease returns the
		// same object.
		assertSame(oJdbc, s_oService.getConnection().getJdbcConnection());
		oJdbc.close();
		// n-tier: the thread's connection parameters; a free connection is only reused for the same six settings
		ConnectionParam oParams = s_oService.getConnectionParams();
		// Name/value pairs; username "other" differs from beam.user, so the free pooled connection
		// does not match these settings.
		String[] astrParams = { "host", "localhost", "port", "9703", "username", "other", "password", "bipassword", "impersonate", "biuser" };
		for (int i = 0; i < astrParams.length; i += 2)
			oParams.setParameter(astrParams[i], astrParams[i + 1]);
		s_oService.setConnectionParams(oParams);
		try
		{
			java.sql.Connection oOther = s_oService.getConnection().getJdbcConnection();
			assertNotSame(oJdbc, oOther);
			oOther.close();
		}
		finally
		{
			// Resetting to null in finally keeps these n-tier parameters from reaching later
			// leases on this thread.
			s_oService.setConnectionParams(null);
		}
		// the biproxy executor has no connections to hand out
		try
		{
			new oracle.beam.commonquery.execution.biproxy.SQLQueryExectorImpl().getConnection();
			fail();
		}
		catch (BeamException e)
		{
			assertEquals("MethodNotImplemented", e.getKey());
		}
	}

	@Test
	public void registerContinuousQuerySendsTheDdlThroughThePhysicalPool() throws Exception
	{
		// The CQ engine is looked up directly to check query state after each call to the common
		// query service.
		CQService oEngine = (CQService)BeamServiceLocator.getInstance().getService("cqService");
		QueryModel oModel = model(c_strFlat);
		s_oService.registerContinuousQuery(oModel);
		// The query id is subjectArea.queryId from c_strFlat, and registering alone leaves the
		// query INACTIVE.
		assertSame(QueryInfo.QueryStatus.INACTIVE, oEngine.getQueryById("BiSA.BiFlat").getStatus());
		s_oService.startContinuousQuery("BiSA.BiFlat");
		assertSame(QueryInfo.QueryStatus.ACTIVE, oEngine.getQueryById("BiSA.BiFlat").getStatus());
		s_oService.dropContinuousQuery("BiSA.BiFlat");
		assertNull(oEngine.getQueryById("BiSA.BiFlat"));
		// DDL the engine refuses comes back from the pool named by biserver.cq.connection as CommonQueryException
		try
		{
			// The query was just dropped, so the engine refuses the start; the failure carries the
			// pool name set in biserver.cq.connection.
			s_oService.startContinuousQuery("BiSA.BiFlat");
			fail();
		}
		catch (BeamException e)
		{
			assertEquals("CommonQueryException", e.getKey());
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Connection pool BiCQ.pool failed"));
		}
	}

	@Test
	public void theFourTranslationsGiveTheirTexts() throws Exception
	{
		// One builder gives four translations of the same modifier parts: BI and RPD expressions,
		// a CQL expression, and a filter string.
		QueryBuilder oBuilder = s_oService.getQueryBuilder();
		Modifier oModifier = (Modifier)((QueryModelImpl)model(c_strFlat)).getModifier();
		assertEquals("IFNULL(REGION,'none')", oBuilder.getBIExpressionFromBAMCalculatedField(oModifier.getCalculatedField("LABEL")));
		assertEquals("IFNULL(REGION,'none')", oBuilder.getRPDExpressionFromBAMCalculatedField(new RPDCalculatedRecordFieldInfo("L", "L", oModifier.getCalculatedField("LABEL").getExpression())));
		// CQL uses nvl and double-quoted string constants where the BI and RPD forms use IFNULL
		// and single quotes.
		assertEquals("nvl(REGION,\"none\")", oBuilder.getCQLExpressionFromBAMCalculatedField(oModifier.getCalculatedField("LABEL")));
		assertEquals(" (REGION IN  ('East','West')  ) ", oBuilder.getFilterExpressionAsString(oModifier.getFilterExpression(), oModifier, false));
		// The boolean flag switches the list values from single to double quotes.
		assertEquals(" (REGION IN  (\"East\",\"West\")  ) ", oBuilder.getFilterExpressionAsString(oModifier.getFilterExpression(), oModifier, true));
		// A null filter expression yields null, not an empty string.
		assertNull(oBuilder.getFilterExpressionAsString(null, oModifier, false));
	}
}

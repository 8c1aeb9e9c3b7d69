/*
 * Tests how CommonQueryService turns query models into continuous-query text for the CQService
 * engine, registers them, and starts, stops and drops them. Where the text can't be a plain
 * continuous query, the tests check that registration falls back to a scheduled query. setUpClass
 * writes the definitions to a temporary file and installs them as the composerAPIService config,
 * so every model built later sees these data objects, the user and the security filters;
 * tearDownClass puts the earlier config back. The model and window helpers build models from one
 * modifier template. tearDown clears the system properties and drops any query left under the
 * fixed ids, because the engine is shared by all tests.
 */
package oracle.beam.commonquery.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.resources.bundles.Exceptions;
import oracle.beam.commonquery.CommonQueryService;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.cqservice.services.CQService;
import oracle.beam.cqservice.services.QueryInfo.QueryStatus;
import oracle.beam.service.BeamServiceLocator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContinuousQueryTest
{
	/**
	 * The user live gets role LiveOps, which is granted every action on every data object. The
	 * LiveOrders filter for that role is why generated CQL carries WHERE REGION<>"North".
	 * 9LiveOrders has a name starting with a digit. LiveStock has a nested and/or filter, and
	 * LiveStockView is a logical object over it.
	 */
	private static final String c_strDefinitions =
		"<definitions><user name='live' roles='LiveOps'/><grant roles='LiveOps' actions='*' dataObjects='*'/>" +
		" <dataObject name='LiveOrders'><column name='ID' type='INT'/><column name='REGION' type='VARCHAR'/>" +
		"  <column name='AMOUNT' type='DECIMAL'/><column name='TS' type='DATETIME'/>" +
		"  <securityFilter role='LiveOps'><compare op='NE'><field name='REGION'/><const>North</const></compare></securityFilter></dataObject>" +
		" <dataObject name='9LiveOrders'><column name='ID' type='INT'/></dataObject>" +
		" <dataObject name='LiveStock'><column name='ID' type='INT'/><column name='SITE' type='VARCHAR'/><securityFilter role='LiveOps'><and>" +
		"  <or><compare op='EQ'><field name='SITE'/><const>A</const></compare><compare op='EQ'><field name='SITE'/><const>B</const></compare></or>" +
		"  <or><compare op='EQ'><field name='ID'/><const type='INTEGER'>1</const></compare><compare op='GT'><field name='ID'/><const type='INTEGER'>5</const></compare></or>" +
		" </and></securityFilter></dataObject> <dataObject name='LiveStockView' type='logical'><source dataObject='LiveStock'/></dataObject></definitions>";
	/**
	 * The format slots are, in order: queryId, type, the select contents, then any elements after
	 * select, such as groupings or activeNow. With subjectArea Live, the queryId Q1 becomes the
	 * engine id Live.Q1.
	 */
	private static final String c_strFlat = "<modifier dataObject='LiveOrders' subjectArea='Live' queryId='%s' type='%s'><select>%s</select>%s</modifier>";
	/**
	 * Groups by REGION ascending and sums AMOUNT under the aggregate id TOTAL, which the TREEMAP
	 * test selects.
	 */
	private static final String c_strGroups = "<groupings><level><group column='REGION' sort='ASC'/></level>" +
		"<aggregate id='TOTAL'><agg op='SUM'><field name='AMOUNT'/></agg></aggregate></groupings>";

	/**
	 * Holds whatever composerAPIService was registered before the swap, so tearDownClass can
	 * restore it.
	 */
	private static Object s_oOldConfig;
	private static CommonQueryService s_oService;
	private static CQService s_oEngine;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		File oFile = File.createTempFile("livedefinitions", ".xml");
		oFile.deleteOnExit();
		Files.write(oFile.toPath(), c_strDefinitions.getBytes("UTF-8"));
		// The earlier service must be saved before the next line replaces it.
		s_oOldConfig = BeamServiceLocator.getInstance().getService("composerAPIService");
		BeamServiceLocator.getInstance().setService("composerAPIService", new ConfigSession(oFile.getPath()));
		// The service and engine are looked up once and shared by every test, so a query one test
		// registers stays visible to the next unless tearDown drops it.
		s_oService = (CommonQueryService)BeamServiceLocator.getInstance().getService("commonQueryService");
		s_oEngine = (CQService)BeamServiceLocator.getInstance().getService("cqService");
	}

	@AfterClass
	public static void tearDownClass()
	{
		BeamServiceLocator.getInstance().setService("composerAPIService", s_oOldConfig);
	}

	@After
	public void tearDown() throws Exception
	{
		// System properties are global to the JVM; clearing them keeps one test's user or range
		// limit from leaking into the next test.
		System.clearProperty("beam.user");
		System.clearProperty("cq.range.timeunit");
		System.clearProperty("cq.range.timevalue");
		// Each id that any test registers must be listed here. Only existing queries are dropped,
		// since getQueryById returns null for an absent id, and the drop is sent to the engine as
		// the text "drop query <id>".
		for (String strId : new String[] {"Live.Q1", "Live.Q2", "Live.Tree", "Live.Long", "Live.Digit", "Live.Dateadd", "Live.Big", "Live.Now", "Live.Op"})
			if (s_oEngine.getQueryById(strId) != null)
				s_oEngine.registerCQ("drop query " + strId);
	}

	/**
	 * in_aoParams holds name/value pairs: even indexes are names, cast to String, and odd indexes
	 * are values, so an odd count throws ArrayIndexOutOfBoundsException. beam.user is set to live
	 * before the model is built.
	 */
	private static QueryModel model(String in_strId, String in_strType, String in_strSelect, String in_strRest, Object... in_aoParams) throws Exception
	{
		System.setProperty("beam.user", "live");
		QueryModel oModel = s_oService.getQueryModelBuilder().createModelFromModifier(String.format(c_strFlat, in_strId, in_strType, in_strSelect, in_strRest));
		for (int i = 0; i < in_aoParams.length; i += 2)
			oModel.setParameter((String)in_aoParams[i], in_aoParams[i + 1]);
		return oModel;
	}

	/**
	 * Builds a range-time window of in_iRange minutes that slides every minute. A null field gives
	 * no ON clause, as the Q1 text shows, while "TS" adds ON TS.
	 */
	private static QueryModel window(String in_strId, int in_iRange, String in_strField) throws Exception
	{
		return model(in_strId, "FLAT", "<field name='REGION'/><field name='AMOUNT'/>", "", "cql.windowtype", "range-time",
			"cql.windowrangetimevalue", in_iRange, "cql.windowrangetimeunit", "minutes", "cql.windowrangetimefield", in_strField,
			"cql.windowslidevalue", 1, "cql.windowslideunit", "minutes");
	}

	/**
	 * Throws NullPointerException if the id is not registered.
	 */
	private static QueryStatus status(String in_strId)
	{
		return s_oEngine.getQueryById(in_strId).getStatus();
	}

	@Test
	public void aRangeTimeWindowRegistersAQueryThatStartsStopsAndDrops() throws Exception
	{
		// RANGE 5 minutes SLIDE 1 minutes comes from the window parameters, the WHERE comes from
		// the LiveOps security filter, and the JMS queue destination appears because no
		// cql.destination was set.
		assertEquals("CREATE QUERY Live.Q1 as SELECT REGION AS REGION, AMOUNT AS AMOUNT FROM Live.LiveOrders [RANGE 5 minutes SLIDE 1 minutes]  WHERE  (REGION<>\"North\" ) "
			+ " destination \"jms:queue/oracle.beam.cqservice.mdbs.alertengine:queuecf/oracle.beam.cqservice.mdbs.alertengine\"",
			s_oService.getQueryBuilder().getCQL(window("Q1", 5, null)));
		// A newly registered continuous query is INACTIVE until started explicitly.
		s_oService.registerContinuousQuery(window("Q1", 5, null));
		assertSame(QueryStatus.INACTIVE, status("Live.Q1"));
		s_oService.startContinuousQuery("Live.Q1");
		assertSame(QueryStatus.ACTIVE, status("Live.Q1"));
		s_oService.stopContinuousQuery("Live.Q1");
		assertSame(QueryStatus.INACTIVE, status("Live.Q1"));
		s_oService.dropContinuousQuery("Live.Q1");
		assertNull(s_oEngine.getQueryById("Live.Q1"));
		// Once dropped, the id is unknown, and starting it throws a BeamException carrying the
		// CommonQueryException code.
		try
		{
			s_oService.startContinuousQuery("Live.Q1");
			fail("started a dropped query");
		}
		catch (BeamException e)
		{
			assertEquals(Exceptions.getErrorCode("CommonQueryException").intValue(), e.getErrorCode());
		}
	}

	@Test
	public void activeNowAndOpaqueCqlRegisterTheirQueries() throws Exception
	{
		// minimumAge 5 in minutes becomes RANGE 300 seconds ON TS, and interval 30 becomes SLIDE
		// 30 seconds.
		s_oService.registerContinuousQuery(model("Now", "FLAT", "<field name='ID'/>", "<activeNow field='TS' minimumAge='5' unit='minutes' interval='30'/>"));
		assertSame(QueryStatus.INACTIVE, status("Live.Now"));
		assertTrue(s_oService.getQueryBuilder().getCQL(model("Now", "FLAT", "<field name='ID'/>", "<activeNow field='TS' minimumAge='5' unit='minutes' interval='30'/>"))
			.startsWith("CREATE QUERY Live.Now as SELECT ID AS ID FROM Live.LiveOrders [RANGE 300 seconds ON TS SLIDE 30 seconds] "));

		// Opaque CQL is copied verbatim after "as". The id Live.Op comes from the cqlModifier name
		// and subjectArea.
		String strCql = "SELECT o.ID FROM Live.LiveOrders [RANGE 1 minutes] AS o";
		QueryModel oModel = s_oService.getQueryModelBuilder().createModelFromModifier(oracle.beam.common.cql.modifier.ModifierFactory.createModifier(
			"<cqlModifier name='Op' subjectArea='Live'><opaqueCql>" + strCql + "</opaqueCql></cqlModifier>"));
		assertTrue(s_oService.getQueryBuilder().getCQL(oModel).startsWith("CREATE QUERY Live.Op as " + strCql + " destination "));
		s_oService.registerContinuousQuery(oModel);
		// Each select column appears in the result metadata with the type text "object".
		assertEquals("[ID object]", s_oEngine.getResultMetadata("Live.Op").toString());

		// SQL text made a continuous query
		oModel = s_oService.getQueryModelBuilder().createModelFromSQL("SELECT ID FROM Live.LiveOrders");
		// An SQL-built model has no modifier id, so cql.queryId gives the full id, and opaque.cql
		// makes the SQL text itself the query body.
		oModel.setParameter("opaque.cql", Boolean.TRUE);
		oModel.setParameter("cql.queryId", "Live.Q1");
		assertTrue(s_oService.getQueryBuilder().getCQL(oModel).startsWith("CREATE QUERY Live.Q1 as SELECT ID FROM Live.LiveOrders destination \"jms:"));
		s_oService.registerContinuousQuery(oModel);
		assertSame(QueryStatus.INACTIVE, status("Live.Q1"));
	}

	@Test
	public void theMetadataIsTheSelectListAndLeavesTheQueryAsItWas() throws Exception
	{
		// The alias AMT replaces AMOUNT in the metadata; the window is a row window of 10 rows.
		QueryModel oModel = model("Q2", "FLAT", "<field name='REGION'/><field name='AMOUNT' alias='AMT'/>", "", "cql.queryId", "Live.Q2",
			"cql.windowtype", "rows", "cql.windowrows", 10);
		assertEquals("[REGION object, AMT object]", s_oService.getContinuousQueryMetadata(oModel).toString());
		// Computing metadata registered nothing.
		assertNull(s_oEngine.getQueryById("Live.Q2"));
		s_oService.registerContinuousQuery(oModel);
		// Asking for metadata again after registering, and again after starting, leaves the status
		// unchanged.
		assertEquals(2, s_oService.getContinuousQueryMetadata(oModel).size());
		assertSame(QueryStatus.INACTIVE, status("Live.Q2"));
		s_oService.startContinuousQuery("Live.Q2");
		assertEquals(2, s_oService.getContinuousQueryMetadata(oModel).size());
		assertSame(QueryStatus.ACTIVE, status("Live.Q2"));
	}

	@Test
	public void aTreemapOrALongRangeRegistersAScheduledQuery() throws Exception
	{
		// TREEMAP is emitted as a SCHEDULED query that wraps quoted SQL; a slide of 2 minutes
		// becomes EVERY 2 minutes.
		QueryModel oTree = model("Tree", "TREEMAP", "<field name='REGION'/>", c_strGroups, "cql.windowslidevalue", 2, "cql.windowslideunit", "minutes");
		String strCql = s_oService.getQueryBuilder().getCQL(oTree);
		assertTrue(strCql, strCql.startsWith("CREATE SCHEDULED QUERY Live.Tree AS \"SELECT  *  FROM (  SELECT REGION AS REGION, TOTAL AS TOTAL"));
		assertTrue(strCql, strCql.contains("\" EVERY 2 minutes START IMMEDIATE  destination"));
		// Registered without slide parameters, the scheduled query is already ACTIVE, unlike the
		// plain continuous queries.
		s_oService.registerContinuousQuery(model("Tree", "TREEMAP", "<field name='REGION'/>", c_strGroups));
		assertSame(QueryStatus.ACTIVE, status("Live.Tree"));

		// These properties cap continuous ranges at 30 minutes: a range of 30 stays a CQL window,
		// while 31 becomes scheduled SQL over a BEAM_VIEW_ source, bounded by TS > LOCALTIMESTAMP
		// minus 31 minutes and TS <= LOCALTIMESTAMP.
		System.setProperty("cq.range.timeunit", "minutes");
		System.setProperty("cq.range.timevalue", "30");
		assertTrue(s_oService.getQueryBuilder().getCQL(window("Long", 30, "TS")).contains(" FROM Live.LiveOrders [RANGE 30 minutes ON TS SLIDE 1 minutes] "));
		strCql = s_oService.getQueryBuilder().getCQL(window("Long", 31, "TS"));
		assertTrue(strCql, strCql.startsWith("CREATE SCHEDULED QUERY Live.Long AS \"SELECT  *  FROM ( SELECT REGION AS REGION, AMOUNT AS AMOUNT FROM BEAM_VIEW_"));
		assertTrue(strCql, strCql.contains("(TS>CAST(ADD_MONTHS(LOCALTIMESTAMP + NUMTODSINTERVAL((-1*31), 'MINUTE'),0) AS TIMESTAMP) )  AND  (TS<=LOCALTIMESTAMP )"));
		assertTrue(strCql, strCql.contains("\" EVERY 1 minutes START IMMEDIATE "));
		s_oService.registerContinuousQuery(window("Long", 31, "TS"));
		assertSame(QueryStatus.ACTIVE, status("Live.Long"));
		// a range of days is longer than the 30 minutes too
		strCql = s_oService.getQueryBuilder().getCQL(model("Long", "FLAT", "<field name='ID'/>", "<activeNow field='TS' period='DAY' offset='2'/>"));
		assertTrue(strCql, strCql.startsWith("CREATE SCHEDULED QUERY Live.Long AS "));
	}

	@Test
	public void whatCqlCannotSayFallsBackToAScheduledQuery() throws Exception
	{
		// the engine cannot read a source name that starts with a digit
		String strDigit = "<modifier dataObject='9LiveOrders'><select><field name='ID'/></select></modifier>";
		// This modifier has no subjectArea or queryId, so cql.queryId supplies the id. beam.user
		// is set directly because the model helper is not used.
		QueryModel oModel = s_oService.getQueryModelBuilder().createModelFromModifier(strDigit);
		oModel.setParameter("cql.queryId", "Live.Digit");
		System.setProperty("beam.user", "live");
		s_oService.registerContinuousQuery(oModel);
		assertSame(QueryStatus.ACTIVE, status("Live.Digit"));
		// its metadata, from a model made anew, leaves it registered
		oModel = s_oService.getQueryModelBuilder().createModelFromModifier(strDigit);
		oModel.setParameter("cql.queryId", "Live.Digit");
		// Metadata for an id that is already registered as a scheduled query still returns its
		// single column and leaves it ACTIVE.
		assertEquals(1, s_oService.getContinuousQueryMetadata(oModel).size());
		assertSame(QueryStatus.ACTIVE, status("Live.Digit"));

		// DATEADD has no CQL form
		s_oService.registerContinuousQuery(model("Dateadd", "FLAT", "<calculated name='LATER'><func name='DATEADD'><field name='TS'/>"
			+ "<const type='INTEGER'>0</const><const type='INTEGER'>0</const><const type='INTEGER'>0</const><const type='INTEGER'>0</const>"
			+ "<const type='INTEGER'>1</const><const type='INTEGER'>0</const><const type='INTEGER'>0</const><const type='INTEGER'>0</const></func></calculated>", ""));
		assertSame(QueryStatus.ACTIVE, status("Live.Dateadd"));

		// an id the engine refuses fails as a scheduled query too
		try
		{
			// The id Live.select is refused with the FunctionNotSupportedInCQL code even though
			// registration would otherwise fall back.
			s_oService.registerContinuousQuery(model("Q1", "FLAT", "<field name='ID'/>", "", "cql.queryId", "Live.select"));
			fail("registered a reserved id");
		}
		catch (BeamException e)
		{
			assertEquals(Exceptions.getErrorCode("FunctionNotSupportedInCQL").intValue(), e.getErrorCode());
		}
	}

	@Test
	public void aCqlModifierFromXmlRegistersItsQueryWithTheSecurityFilter() throws Exception
	{
		System.setProperty("beam.user", "live");
		// The cqlModifier gives the projection, group by, having, window and primary key
		// explicitly; the LiveOps filter is still ANDed after the where clause.
		QueryModel oModel = s_oService.getQueryModelBuilder().createModelFromModifier(oracle.beam.common.cql.modifier.ModifierFactory.createModifier(
			"<cqlModifier name='Big' subjectArea='Live' dataObject='LiveOrders' stream='istream'><project><field>o.REGION</field>"
			+ "<field>sum(o.AMOUNT) AS total</field><groupBy>o.REGION</groupBy><having>sum(o.AMOUNT) &gt; 1000</having></project>"
			+ "<source id='s1' dataObject='LiveOrders' alias='o'/><window source='s1' type='range' timeValue='5' timeUnit='minutes'/>"
			+ "<where>o.AMOUNT &gt; 100</where><primaryKey>REGION</primaryKey></cqlModifier>"));
		// An explicit destination replaces the default queue, and batchOutput appends ?batch=true
		// inside the quoted destination.
		oModel.setParameter("cql.destination", "\"jms:queue/live\"");
		oModel.setParameter("cql.batchOutput", Boolean.TRUE);
		assertEquals("CREATE QUERY Live.Big as ISTREAM(SELECT o.REGION, sum(o.AMOUNT) AS total FROM Live.LiveOrders[RANGE 5 MINUTES] AS o"
			+ " WHERE (o.AMOUNT > 100) AND ( (REGION<>\"North\" ) ) GROUP BY o.REGION HAVING sum(o.AMOUNT) > 1000) PRIMARY KEY (REGION)"
			+ " destination \"jms:queue/live?batch=true\"", s_oService.getQueryBuilder().getCQL(oModel));
		s_oService.registerContinuousQuery(oModel);
		assertEquals("[REGION object, total object]", s_oEngine.getResultMetadata("Live.Big").toString());
	}

	@Test
	public void aLogicalDataObjectKeepsASecurityFilterOfNestedConditions() throws Exception
	{
		System.setProperty("beam.user", "live");
		// The filter defined on LiveStock shows up, with its nested parentheses, in the WHERE of a
		// query on the logical LiveStockView.
		QueryModel oModel = s_oService.getQueryModelBuilder().createModelFromModifier(
			"<modifier dataObject='LiveStockView' subjectArea='Live' queryId='Q1'><select><field name='ID'/></select></modifier>");
		assertTrue(s_oService.getQueryBuilder().getCQL(oModel).startsWith("CREATE QUERY Live.Q1 as SELECT ID AS ID FROM Live.LiveStockView WHERE " +
			"( ( ( (SITE=\"A\" )  OR  (SITE=\"B\" ) )  AND  ( (ID=1 )  OR  (ID>5 ) ) ) ) destination "));
	}
}

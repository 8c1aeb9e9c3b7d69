/*
 * Drives the storage engine of the oracle subpackage through the DDL and DML that its query
 * builder produces, against data objects defined in a temporary XML file. The class setup installs
 * a ConfigSession on that file as the composerAPIService, and the teardown puts back the service
 * that was there before, so each test sees these definitions. Rows go in through the persistence
 * session and are read back as text with the rows helper. assertFails checks that a database error
 * comes back as a BeamException with a given key that wraps the SQLException. The first test's
 * steps build on each other's rows, indexes, constraints and synonyms, so their order matters.
 */
package oracle.beam.common.dse.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import oracle.beam.common.client.service.persistence.BeamPersistence;
import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.dse.StorageEngineFactory;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.model.dataobject.Column;
import oracle.beam.common.model.dataobject.DataObject;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.DateColumn;
import oracle.beam.common.model.operations.DecimalColumn;
import oracle.beam.common.model.operations.FloatColumn;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.service.BeamServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorageEngineTest
{
	/**
	 * The composerAPIService found before setup, kept so tearDown can restore it.
	 */
	private static Object s_oConfigSession;

	@BeforeClass
	public static void setUp() throws Exception
	{
		File oFile = File.createTempFile("enginedefinitions", ".xml");
		oFile.deleteOnExit();
		// EngineOrders has an alias that is used later as a synonym name. EngineOrderView
		// left-joins orders to customers on ID and adds TWICE as AMOUNT times 2. EngineVendors
		// reads table ENGINE_VENDORS through jdbc/BeamDataSource and maps its VID column to
		// VENDOR_ID.
		Files.write(oFile.toPath(), ("<definitions>" +
			" <dataObject name='EngineOrders' alias='ENGINE_ORDERS'><column name='ID' type='INT'/><column name='CODE' type='VARCHAR'/>" +
			"  <column name='AMOUNT' type='DECIMAL'/><column name='PRICE' type='FLOAT'/><column name='ORDERED' type='DATETIME'/></dataObject>" +
			" <dataObject name='EngineCustomers'><column name='ID' type='INT'/><column name='NAME' type='VARCHAR'/></dataObject>" +
			" <dataObject name='EngineOrderView' type='logical' includeCFinView='true'><source dataObject='EngineOrders'/><source dataObject='EngineCustomers'/>" +
			"  <column name='CODE' dataObject='EngineOrders' column='CODE'/><column name='NAME' dataObject='EngineCustomers' column='NAME'/>" +
			"  <column name='AMOUNT' dataObject='EngineOrders' column='AMOUNT'/>" +
			"  <join type='OuterLeftJoin' left='EngineOrders' right='EngineCustomers'><on left='ID' right='ID'/></join>" +
			"  <calculatedField name='TWICE'><math op='MUL'><field name='AMOUNT'/><const type='INTEGER'>2</const></math></calculatedField></dataObject>" +
			" <dataObject name='EngineVendors' type='external' jndi='jdbc/BeamDataSource' table='ENGINE_VENDORS'>" +
			"  <column name='VENDOR_ID' type='INT' externalName='VID'/><column name='NAME' type='VARCHAR'/></dataObject>" +
			"</definitions>").getBytes("UTF-8"));
		s_oConfigSession = BeamServiceLocator.getInstance().getService("composerAPIService");
		BeamServiceLocator.getInstance().setService("composerAPIService", new ConfigSession(oFile.getPath()));
	}

	@AfterClass
	public static void tearDown()
	{
		BeamServiceLocator.getInstance().setService("composerAPIService", s_oConfigSession);
	}

	/**
	 * Wraps a single insert of the given columns in an operations batch sized for one, the form
	 * the persistence session processes.
	 */
	private static DataObjectOperations insert(String in_strDataObject, oracle.beam.common.model.operations.Column... in_aColumns)
	{
		DataObjectInsertOperation oInsert = new DataObjectInsertOperation(in_strDataObject, false);
		Arrays.stream(in_aColumns).forEach(oInsert::addInsertColumn);
		DataObjectOperations oOperations = new DataObjectOperations(1);
		oOperations.add(oInsert);
		return oOperations;
	}

	/**
	 * Renders a query's rows as text: columns are joined by commas and each row ends with ';',
	 * with values converted by the engine. An empty result gives an empty string, and two rows (1,
	 * A) and (2, null) give "1,A;2,null;".
	 */
	private static String rows(StorageEngine in_oEngine, String in_strQuery) throws Exception
	{
		StringBuilder oRows = new StringBuilder();
		try (ResultSet oResultSet = in_oEngine.executeQuery(in_strQuery))
		{
			while (oResultSet.next())
			{
				for (int i = 1; i <= oResultSet.getMetaData().getColumnCount(); i++)
					oRows.append(i > 1 ? "," : "").append(in_oEngine.convertSqlToBamValue(oResultSet, i));
				oRows.append(';');
			}
		}
		return oRows.toString();
	}

	/**
	 * Lets the lambdas given to assertFails throw checked exceptions, which Runnable does not
	 * allow.
	 */
	private interface Action
	{
		void run() throws Exception;
	}

	private static void assertFails(String in_strKey, Action in_oAction) throws Exception
	{
		try
		{
			in_oAction.run();
			// The AssertionError from fail is not a BeamException, so it escapes the catch below
			// and fails the test with the key as its message.
			fail(in_strKey);
		}
		catch (BeamException e)
		{
			assertEquals(in_strKey, e.getKey());
			// Besides the key, the original SQLException must stay reachable as the cause.
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void storesADataObjectAndRunsTheBuildersDdlOnIt() throws Exception
	{
		BeamPersistence oSession = new BeamPersistenceClient().getEjbSession();
		DataObject oOrders = oSession.getDataObjectByName("EngineOrders");
		StorageEngine oEngine = (StorageEngine)StorageEngineFactory.getInstance();
		var oBuilder = oEngine.getQueryBuilder();
		String strView = oSession.getDataObjectViewName("EngineOrders");
		assertEquals(oOrders.getViewName(), strView);

		Date oDate = new Date(1700000000000L);
		// Row 1 fills every column, while row 2 sets only ID and CODE, so its AMOUNT, PRICE and
		// ORDERED read back as null below.
		oSession.processDataObjectOperations(insert("EngineOrders", new IntegerColumn("ID", 1), new StringColumn("CODE", "A"),
			new DecimalColumn("AMOUNT", new BigDecimal("12.5")), new FloatColumn("PRICE", 1.5), new DateColumn("ORDERED", oDate)));
		oSession.processDataObjectOperations(insert("EngineOrders", new IntegerColumn("ID", 2), new StringColumn("CODE", "B")));
		oSession.processDataObjectOperations(insert("EngineCustomers", new IntegerColumn("ID", 1), new StringColumn("NAME", "Ann")));
		assertEquals("1,A,12.5,1.5," + oDate + ";2,B,null,null,null;", rows(oEngine, "SELECT ID, CODE, AMOUNT, PRICE, ORDERED FROM " + strView + " ORDER BY ID"));
		// Two order rows have been inserted, so the row count statement gives 2.
		assertEquals("2;", rows(oEngine, oBuilder.constructGetRowCountStatement(oOrders)));

		// the logical data object's view joins the views of its sources and adds its calculated field
		String strLogicalView = oSession.getDataObjectViewName("EngineOrderView");
		// The outer left join keeps order B, whose ID 2 has no customer, with null NAME, AMOUNT
		// and TWICE. For A, TWICE is 12.5 times 2 = 25.
		assertEquals("A,Ann,12.5,25;B,null,null,null;", rows(oEngine, "SELECT CODE, NAME, AMOUNT, TWICE FROM " + strLogicalView + " ORDER BY CODE"));
		oEngine.executeNonQuery(oBuilder.constructDropViewStatement(strLogicalView));
		assertFails("DataObjectNotFound", () -> oEngine.executeQuery("SELECT * FROM " + strLogicalView));

		var oDefinition = ConfigSession.getService().findDataObjectByName("EngineOrders");
		// Index on the column at position 1 of the definition, which is CODE.
		String strIndex = oBuilder.constructCreateIndexStatement(oDefinition, Arrays.asList(oDefinition.getColumns().get(1)), "ENGINE_CODE_IDX");
		oEngine.executeNonQuery(strIndex);
		// Creating the same index twice fails with DuplicateIndex. Recreating it after the drop
		// shows that the drop removed it.
		assertFails("DuplicateIndex", () -> oEngine.executeNonQuery(strIndex));
		oEngine.executeNonQuery(oBuilder.constructDropIndexStatement("ENGINE_CODE_IDX"));
		oEngine.executeNonQuery(strIndex);
		oEngine.executeNonQuery(oBuilder.constructDropIndexStatement("ENGINE_CODE_IDX"));

		var lstUnique = new ArrayList<>(Arrays.asList(oOrders.getColumn("CODE")));
		// The second list holds the columns to constrain and the third those to release, as the
		// next three calls show. With CODE unique a second 'A' is refused, and once it is released
		// the same insert succeeds, leaving three rows with CODEs A, B and A.
		oEngine.executeNonQuery(oBuilder.constructUpdateUniqueConstraintsStatement(oOrders, lstUnique, new ArrayList<>()));
		assertFails("UniqueConstraintViolation", () -> oSession.processDataObjectOperations(insert("EngineOrders", new StringColumn("CODE", "A"))));
		oEngine.executeNonQuery(oBuilder.constructUpdateUniqueConstraintsStatement(oOrders, new ArrayList<>(), lstUnique));
		oSession.processDataObjectOperations(insert("EngineOrders", new StringColumn("CODE", "A")));

		// The synonym is created under the data object's alias ENGINE_ORDERS, as the SELECT on
		// that name shows.
		oEngine.executeNonQuery(oBuilder.constructCreateSynonymStatement(oDefinition, strView));
		assertEquals("A;A;B;", rows(oEngine, "SELECT CODE FROM ENGINE_ORDERS ORDER BY CODE"));
		oEngine.executeNonQuery(oBuilder.constructDropSynonymStatement("ENGINE_ORDERS"));
		assertFails("DataObjectNotFound", () -> oEngine.executeNonQuery("DELETE FROM ENGINE_ORDERS"));

		// a column added with a default value gets it in every row (bound to the engine's marker :P1)
		var lstBinds = new ArrayList<oracle.beam.common.model.operations.Column>();
		// The new AMOUNT definition carries a default of 10. The builder puts that value into
		// lstBinds rather than into the SQL text, so it has to be passed to executeNonQuery as the
		// statement's argument.
		String strUpdate = oBuilder.constructUpdateStatement(oOrders, new ArrayList<>(Arrays.asList(new Column("AMOUNT", "DECIMAL",
			oOrders.getColumn("AMOUNT").getFlexColumnIndex(), false, 10))), new ArrayList<>(), new ArrayList<>(), lstBinds);
		assertEquals(3, oEngine.executeNonQuery(strUpdate, lstBinds.get(0)));
		// All three rows now hold 10, so the sum is 3 × 10 = 30, and row 1's 12.5 is gone.
		assertEquals("30;", rows(oEngine, "SELECT SUM(AMOUNT) FROM " + strView));

		// purge deletes the rows created up to the date; delete-all every row
		String strPurge = oBuilder.constructPurgeStatement(oOrders, oDate);
		// With the limit at oDate no row goes, even though row 1's ORDERED equals oDate. A limit
		// one second ahead of now removes all three rows.
		assertEquals(0, oEngine.executeNonQuery(strPurge, new Timestamp(oDate.getTime())));
		assertEquals(3, oEngine.executeNonQuery(strPurge, new Timestamp(System.currentTimeMillis() + 1000)));
		oSession.purgeAllDataObject("EngineCustomers");
		assertEquals("0;", rows(oEngine, oBuilder.constructGetRowCountStatement(oSession.getDataObjectByName("EngineCustomers"))));
	}

	@Test
	public void theViewOfAnExternalDataObjectNamesItsColumnsByTheirExternalNames() throws Exception
	{
		// An engine for a named data source, obtained apart from the factory's default engine.
		StorageEngine oEngine = (StorageEngine)StorageEngineFactory.getStorageEngine("jdbc/BeamDataSource");
		oEngine.executeNonQuery("CREATE TABLE ENGINE_VENDORS (VID NUMBER(10,0), NAME VARCHAR2(20))");
		oEngine.executeNonQuery("INSERT INTO ENGINE_VENDORS VALUES (7, 'Acme')");
		// The view selects the external column VID under the definition's name VENDOR_ID, so the
		// row stored with VID 7 reads back as VENDOR_ID 7.
		oEngine.executeNonQuery(oEngine.getQueryBuilder().constructCreateViewStatement(
			(ExternalDataObject)ConfigSession.getService().findDataObjectByName("EngineVendors"), "ENGINE_VENDOR_VIEW"));
		assertEquals("7,Acme;", rows(oEngine, "SELECT VENDOR_ID, NAME FROM ENGINE_VENDOR_VIEW"));
	}

	@Test
	public void theOtherDatabaseErrorsBecomeTheirBeamExceptions() throws Exception
	{
		StorageEngine oEngine = (StorageEngine)StorageEngineFactory.getStorageEngine("jdbc/BeamDataSource");
		oEngine.executeNonQuery("CREATE TABLE ENGINE_ERRORS (ID NUMBER(10,0), CREATED TIMESTAMP(6))");
		// Comparing a TIMESTAMP column with a NUMBER column raises the error that the engine
		// reports under the key InvalidUseOfClob.
		assertFails("InvalidUseOfClob", () -> oEngine.executeNonQuery("DELETE FROM ENGINE_ERRORS WHERE CREATED = ID"));
		assertFails("ColumnAlreadyExistsInTable", () -> oEngine.executeNonQuery("ALTER TABLE ENGINE_ERRORS ADD CREATED NUMBER"));
		// A syntax error with no specific mapping falls back to the generic StorageEngineException
		// key.
		assertFails("StorageEngineException", () -> oEngine.executeNonQuery("ALTER TABLE ENGINE_ERRORS ADD"));
		oEngine.executeNonQuery(oEngine.getQueryBuilder().constructDropTableStatement("ENGINE_ERRORS"));
		// Dropping the table a second time fails because it no longer exists.
		assertFails("DataObjectNotFound", () -> oEngine.executeNonQuery("DROP TABLE ENGINE_ERRORS"));
		// A non-SQL exception also maps to the generic key, and the message names the second
		// argument, T.
		BeamException oOther = oEngine.getBeamException(new IllegalStateException(), "T");
		assertEquals("StorageEngineException", oOther.getKey());
		assertEquals("BEAM-10008: Storage engine error on T.", oOther.getMessage());
		// An exception that is already a BeamException comes back as the same object, not wrapped
		// again.
		assertSame(oOther, oEngine.getBeamException(oOther));
	}
}

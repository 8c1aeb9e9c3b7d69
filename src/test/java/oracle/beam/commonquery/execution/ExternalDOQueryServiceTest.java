/*
 * Tests ExternalDOQueryService against an external database, reached both by a JNDI name and by a
 * driver class, user, password and URL. setUp starts an in-memory JMS broker, installs the
 * definitions as the composerAPIService config, sets the user, and rebuilds a three-row table plus
 * a table in another schema that listings must leave out. Both services are checked for tables,
 * columns, rows and counts, and so is the copy of the dimension rows into ExtSupplierDim, with its
 * change event. Calls made before init or after destroy must fail. The helpers render a result set
 * as text of the form "v1=v2;" per row, so whole results compare as one string.
 */
package oracle.beam.commonquery.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.beam.common.context.JmsContext;
import oracle.beam.common.context.JndiContext;
import oracle.beam.common.context.PlatformContext;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.commonquery.CommonQueryService;
import oracle.beam.commonquery.ExternalDOQueryService;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.service.BeamServiceLocator;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * External data objects over the table EXT_SUPPLIERS of the second Oracle stand-in database (jdbc/ExternalDataSource),
 * made in the schema of its user BEAM as in Oracle (getTables/getColumns list only that schema); a synonym lets the
 * unqualified name resolve. The dimension external data object ExtSuppliers is copied into the data object
 * ExtSupplierDim, which the definitions define with the same columns; its BEAM_ID column keys the rows insertDatSet copies.
 */
public class ExternalDOQueryServiceTest
{
	/**
	 * The same JNDI name is used in the definitions and in direct lookups.
	 */
	private static final String c_strJndi = "jdbc/ExternalDataSource";
	/**
	 * ExtSuppliers maps both BEAM_ID and SUPPLIER_ID to SUP_ID, so each row read through it
	 * carries the id twice, as in "1=1=Acme;". dimDO names ExtSupplierDim as the copy target.
	 * ExtSales reads the same table as a fact.
	 */
	private static final String c_strDefinitions =
		"<definitions> <user name='extuser' roles='ExtRole'/> <grant roles='ExtRole' actions='*' dataObjects='*'/>" +
		" <dataObject name='ExtSupplierDim'><column name='SUPPLIER_ID' type='INT'/><column name='NAME' type='VARCHAR'/></dataObject>" +
		" <dataObject name='ExtSuppliers' type='external' jndi='" + c_strJndi + "' table='EXT_SUPPLIERS' dimDO='ExtSupplierDim' fact='false'>" +
		"  <column name='BEAM_ID' type='INT' externalName='SUP_ID'/><column name='SUPPLIER_ID' type='INT' externalName='SUP_ID'/>" +
		"  <column name='NAME' type='VARCHAR'/></dataObject>" +
		" <dataObject name='ExtSales' type='external' jndi='" + c_strJndi + "' table='EXT_SUPPLIERS' fact='true'>" +
		"  <column name='SUPPLIER_ID' type='INT' externalName='SUP_ID'/><column name='NAME' type='VARCHAR'/></dataObject>" +
		"</definitions>";

	private static BrokerService s_oBroker;
	private static Object s_oOldConfig;
	private static ConfigSession s_oConfig;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The broker carries the data object event topic that the populate test listens on; being
		// non-persistent and without JMX, it writes nothing to disk.
		s_oBroker = new BrokerService();
		s_oBroker.setBrokerName("beam");
		s_oBroker.setPersistent(false);
		s_oBroker.setUseJmx(false);
		s_oBroker.start();
		File oFile = File.createTempFile("extdefinitions", ".xml");
		oFile.deleteOnExit();
		Files.write(oFile.toPath(), c_strDefinitions.getBytes("UTF-8"));
		s_oOldConfig = BeamServiceLocator.getInstance().getService("composerAPIService");
		s_oConfig = new ConfigSession(oFile.getPath());
		BeamServiceLocator.getInstance().setService("composerAPIService", s_oConfig);
		// extuser's role is granted every action on every data object.
		System.setProperty("beam.user", "extuser");
		try (Connection oConnection = ((DataSource)new InitialContext().lookup(c_strJndi)).getConnection();
			Statement oStatement = oConnection.createStatement())
		{
			// Dropping and recreating the table makes its rows exactly 1 Acme, 2 Bolt and 3 Cogs
			// on every run; the synonym lets unqualified names resolve.
			oStatement.execute("CREATE SCHEMA IF NOT EXISTS BEAM");
			oStatement.execute("DROP TABLE IF EXISTS BEAM.EXT_SUPPLIERS");
			oStatement.execute("CREATE TABLE BEAM.EXT_SUPPLIERS (SUP_ID INT NOT NULL, NAME VARCHAR(40))");
			oStatement.execute("CREATE OR REPLACE SYNONYM EXT_SUPPLIERS FOR BEAM.EXT_SUPPLIERS");
			oStatement.execute("INSERT INTO EXT_SUPPLIERS VALUES (1, 'Acme'), (2, 'Bolt'), (3, 'Cogs')");
			// This table sits outside the BEAM schema, and the tables listing must not include it.
			oStatement.execute("CREATE TABLE IF NOT EXISTS PUBLIC.EXT_NOT_MINE (ID INT)");
		}
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		System.clearProperty("beam.user");
		BeamServiceLocator.getInstance().setService("composerAPIService", s_oOldConfig);
		s_oBroker.stop();
	}

	private static CommonQueryService service()
	{
		return (CommonQueryService)BeamServiceLocator.getInstance().getService("commonQueryService");
	}

	private static ExternalDataObject external(String in_strName) throws Exception
	{
		return (ExternalDataObject)s_oConfig.findDataObjectByName(in_strName);
	}

	/**
	 * Closes the given result set through try-with-resources, even on failure. Columns are joined
	 * by '=' and each row ends with ';', so (1, 'Acme') gives "1=Acme;" and an empty result gives
	 * "".
	 */
	private static String rows(ResultSet in_oRows) throws Exception
	{
		StringBuilder oText = new StringBuilder();
		try (ResultSet oRows = in_oRows)
		{
			while (oRows.next())
				for (int i = 1; i <= oRows.getMetaData().getColumnCount(); i++)
					oText.append(oRows.getString(i)).append(i < oRows.getMetaData().getColumnCount() ? '=' : ';');
		}
		return oText.toString();
	}

	@Test
	public void tablesColumnsRowsAndCountThroughJndiAndDriver() throws Exception
	{
		// One service is initialized by JNDI name and one by driver, user, password and URL; the
		// loop runs the same checks on both.
		ExternalDOQueryService oJndi = service().getNewExternalDOQueryService();
		oJndi.init(c_strJndi);
		ExternalDOQueryService oDriver = service().getNewExternalDOQueryService();
		((ExternalDOQueryServiceImpl)oDriver).init("oracle.jdbc.OracleDriver", "beam", "beam", "jdbc:oracle:thin:@localhost:1521:EXTERNAL");
		for (ExternalDOQueryService oService : new ExternalDOQueryService[] {oJndi, oDriver})
		{
			String strTables = oService.getTables();
			assertTrue(strTables, strTables.startsWith("<ExternalTables>") && strTables.contains("\n  <Table>EXT_SUPPLIERS</Table>\n"));
			assertFalse(strTables, strTables.contains("EXT_NOT_MINE"));
			String strColumns = oService.getColumns("EXT_SUPPLIERS");
			assertTrue(strColumns, strColumns.startsWith("<ExternalTable name=\"EXT_SUPPLIERS\">"));
			assertTrue(strColumns, strColumns.contains("<Column name=\"SUP_ID\" nullable=\"No\" size=\"32\" scale=\"0\" type=\"2\"/>"));
			assertTrue(strColumns, strColumns.contains("<Column name=\"NAME\" nullable=\"Yes\" size=\"40\" scale=\"0\" type=\"1\"/>"));
			// By table name, the raw table columns come back; through the data object, the mapped
			// columns come back.
			assertEquals("1=Acme;2=Bolt;3=Cogs;", rows(oService.getDataSet("EXT_SUPPLIERS")));
			ResultSet oRows = oService.getDataSet(external("ExtSuppliers"));
			// The connection is captured before rows() closes the result set, so the next check
			// can show that closing the result set also closed its connection.
			Connection oConnection = oRows.getStatement().getConnection();
			assertEquals("1=1=Acme;2=2=Bolt;3=3=Cogs;", rows(oRows));
			assertTrue(oConnection.isClosed());
			assertEquals(3, oService.getRowCountFromExternalDO(external("ExtSuppliers")));
			oService.destroy();
		}
	}

	@Test
	public void populateExternalDimDOStoresRowsAndSendsEvent() throws Exception
	{
		// The JMS context is shut down in finally so a failed assertion does not leave it running.
		JmsContext oJms = new JmsContext(new PlatformContext(), new JndiContext(), null, null, null);
		oJms.startup();
		try
		{
			Session oSession = oJms.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The consumer must exist before populating, since a non-durable topic subscriber only
			// gets messages sent after it subscribes. receive returns null after 10 seconds, which
			// makes the next line throw.
			MessageConsumer oConsumer = oSession.createConsumer((Topic)oJms.lookup("topic/oracle.beam.server.event.dataobject"));
			service().getNewExternalDOQueryService().populateExternalDimDO(external("ExtSuppliers"));
			Message oMessage = oConsumer.receive(10000);
			assertEquals("ExtSupplierDim", oMessage.getStringProperty("DataObjectNames"));
			assertEquals("INSERT", oMessage.getStringProperty("DataObjectChangeType"));
			assertTrue(((ObjectMessage)oMessage).getObject().toString().startsWith("INSERT [100..200] [ExtSupplierDim]"));
		}
		finally
		{
			oJms.shutdown();
		}
		// After populating, the dimension holds exactly the three external rows.
		assertEquals("1=Acme;2=Bolt;3=Cogs;", dimensionRows());
	}

	@Test
	public void insertDatSetReplacesTheRowsOfTheStoredDataObject() throws Exception
	{
		// Inserts a row (9, Zed) straight through persistence, so the later check shows
		// insertDatSet replaces rows rather than adding to them.
		DataObjectOperations oOperations = new DataObjectOperations(1);
		DataObjectInsertOperation oInsert = new DataObjectInsertOperation("ExtSupplierDim", false);
		oInsert.addInsertColumn(new IntegerColumn("SUPPLIER_ID", 9L));
		oInsert.addInsertColumn(new StringColumn("NAME", "Zed"));
		oOperations.add(oInsert);
		ExternalDOQueryServiceImpl.getPersistence().processDataObjectOperations(oOperations);
		assertTrue(dimensionRows().contains("9=Zed;"));
		// auto-initialized from the JNDI name, then through the driver
		service().getNewExternalDOQueryService().insertDatSet(external("ExtSuppliers"));
		assertEquals("1=Acme;2=Bolt;3=Cogs;", dimensionRows());
		// the next row id follows the rows that insertDatSet wrote
		oInsert = new DataObjectInsertOperation("ExtSupplierDim", true);
		oInsert.addInsertColumn(new StringColumn("NAME", "Yew"));
		oOperations = new DataObjectOperations(1);
		oOperations.add(oInsert);
		ExternalDOQueryServiceImpl.getPersistence().processDataObjectOperations(oOperations);
		assertEquals(Long.valueOf(4), oInsert.getId());
		// Repeating through the driver still leaves only the three rows, so Yew is removed and
		// nothing is duplicated.
		ExternalDOQueryServiceImpl oDriver = (ExternalDOQueryServiceImpl)service().getNewExternalDOQueryService();
		oDriver.init("oracle.jdbc.OracleDriver", "beam", "beam", "jdbc:oracle:thin:@localhost:1521:EXTERNAL");
		oDriver.insertDatSet(external("ExtSuppliers"));
		assertEquals("1=Acme;2=Bolt;3=Cogs;", dimensionRows());
	}

	@Test
	public void executeQueryOnExternalFactRunsOnExternalDatabase() throws Exception
	{
		// The filter SUPPLIER_ID >= 2 with a descending sort gives "3=Cogs;2=Bolt;".
		String strModifier = "<modifier dataObject='ExtSales'><select><field name='SUPPLIER_ID'/><field name='NAME'/></select>" +
			"<filter><compare op='GE'><field name='SUPPLIER_ID'/><const type='INTEGER'>2</const></compare></filter>" +
			"<sorts><sort field='SUPPLIER_ID' order='DESC'/></sorts></modifier>";
		assertEquals("3=Cogs;2=Bolt;", query(strModifier));
	}

	@Test
	public void callsBeforeInitOrAfterDestroyFail() throws Exception
	{
		ExternalDOQueryService oService = service().getNewExternalDOQueryService();
		// With a null JNDI name, this data object gives the service nothing to initialize from, so
		// getDataSet on it fails like the other calls.
		ExternalDataObject oNoJndi = new ExternalDataObject("ExtNoJndi", null, null, null, null, "EXT_SUPPLIERS", null, false);
		// The first pass checks a fresh service; the second checks one that was initialized and
		// then destroyed, so destroy must return it to the uninitialized state.
		for (int i = 0; i < 2; i++)
		{
			for (Callable<?> oCall : Arrays.<Callable<?>>asList(() -> oService.getTables(), () -> oService.getColumns("EXT_SUPPLIERS"),
				() -> oService.getDataSet("EXT_SUPPLIERS"), () -> oService.getDataSet(oNoJndi), () -> oService.executeQuery(null)))
			{
				try
				{
					oCall.call();
					fail();
				}
				catch (BeamException e)
				{
					// Checks the message key rather than a numeric error code.
					assertEquals("ExternalDOQueryServiceNotInitialized", e.getKey());
				}
			}
			oService.init(c_strJndi);
			assertTrue(oService.getTables().contains("EXT_SUPPLIERS"));
			oService.destroy();
		}
	}

	/**
	 * Runs through the common query service rather than an external service directly.
	 */
	private static String query(String in_strModifier) throws Exception
	{
		CommonQueryService oService = service();
		return rows(oService.executeQuery(oService.getQueryModelBuilder().createModelFromModifier(in_strModifier)));
	}

	/**
	 * Sorting by SUPPLIER_ID ascending keeps the compared text in a fixed order.
	 */
	private static String dimensionRows() throws Exception
	{
		return query("<modifier dataObject='ExtSupplierDim'><select><field name='SUPPLIER_ID'/><field name='NAME'/></select>" +
			"<sorts><sort field='SUPPLIER_ID' order='ASC'/></sorts></modifier>");
	}
}

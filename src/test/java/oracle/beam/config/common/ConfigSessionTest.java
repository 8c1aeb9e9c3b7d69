/*
 * Checks that ConfigSession reads a definitions XML file into physical, logical and external data
 * objects, data sources, grants and role-based security filters. write() saves the XML to a temp
 * file and opens a session on it. The access checks read the user from the beam.user property at
 * call time, so one session answers for different users. tearDown clears that property after each
 * test.
 */
package oracle.beam.config.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import oracle.beam.common.expressions.ComparisonExpression;
import oracle.beam.config.model.dataobject.DataType;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObjectJoinType;
import oracle.beam.config.model.dataobject.PhysicalDataObject;
import oracle.beam.config.model.dataobject.calculated.CalculatedField;
import oracle.beam.config.model.query.Filter;
import oracle.beam.config.model.security.Action;

import org.junit.After;
import org.junit.Test;

public class ConfigSessionTest
{
	/**
	 * Alice is in Sales, which may SELECT CsOrders and CsView and is limited by a REGION = East
	 * filter on CsOrders; Bob is in Audit and has no grant. CsView left-joins CsOrders to
	 * CsCustomers on CUST_ID = ID, and CsSuppliers maps SUPPLIER_ID to the external name sup_id.
	 */
	static final String c_strDefinitions =
		"<definitions>" +
		" <user name='alice' roles='Sales'/> <user name='bob' roles='Audit'/>" +
		" <grant roles='Sales' actions='SELECT' dataObjects='CsOrders,CsView'/>" +
		" <dataSource name='warehouse' jndi='jdbc/Warehouse'/>" +
		" <dataObject name='CsOrders'><column name='ID' type='INT'/><column name='CUST_ID' type='INT'/>" +
		"  <column name='REGION' type='VARCHAR'/><column name='AMOUNT' type='DECIMAL'/>" +
		"  <securityFilter role='Sales'><compare op='EQ'><field name='REGION'/><const>East</const></compare></securityFilter></dataObject>" +
		" <dataObject name='CsCustomers'><column name='ID' type='INT'/><column name='NAME' type='VARCHAR'/></dataObject>" +
		" <dataObject name='CsView' type='logical'><source dataObject='CsOrders'/><source dataObject='CsCustomers'/>" +
		"  <join type='OuterLeftJoin' left='CsOrders' right='CsCustomers'><on left='CUST_ID' right='ID'/></join>" +
		"  <calculatedField name='DOUBLE_AMOUNT'><math op='MUL'><field name='AMOUNT'/><const type='INTEGER'>2</const></math></calculatedField></dataObject>" +
		" <dataObject name='CsSuppliers' type='external' jndi='jdbc/Ext' table='SUPPLIERS' dimDO='CsSupplierDim' fact='true'>" +
		"  <column name='SUPPLIER_ID' type='INT' externalName='sup_id'/></dataObject>" +
		"</definitions>";

	/**
	 * Runs after each test so a user set in one test does not carry over into the next.
	 */
	@After
	public void tearDown()
	{
		System.clearProperty("beam.user");
	}

	/**
	 * Each call writes a new temp file, removed when the JVM exits, and returns a fresh session on
	 * it.
	 */
	static ConfigSession write(String in_strXml) throws Exception
	{
		File oFile = File.createTempFile("definitions", ".xml");
		oFile.deleteOnExit();
		Files.write(oFile.toPath(), in_strXml.getBytes("UTF-8"));
		return new ConfigSession(oFile.getPath());
	}

	@Test
	public void readsPhysicalLogicalAndExternalDataObjects() throws Exception
	{
		ConfigSession oSession = write(c_strDefinitions);
		PhysicalDataObject oOrders = (PhysicalDataObject)oSession.findDataObjectByName("CsOrders");
		// Each column's type is checked against the type implied by its name: AMOUNT is DECIMAL,
		// REGION is VARCHAR, and ID and CUST_ID are INT.
		for (oracle.beam.config.model.dataobject.BeamDataObject.IColumn oColumn : oOrders.getColumns())
			assertSame(oColumn.getName().equals("AMOUNT") ? DataType.DECIMAL : oColumn.getName().equals("REGION") ? DataType.VARCHAR : DataType.INT,
				oColumn.getDataType());

		LogicalDataObject oView = (LogicalDataObject)oSession.findDataObjectByName("CsView");
		assertEquals(2, oView.getDataObjects().size());
		LogicalDataObject.LogicalJoin oJoin = oView.getJoins().get(0);
		assertSame(LogicalDataObjectJoinType.OuterLeftJoin, oJoin.getJoinType());
		assertEquals("CUST_ID", oJoin.getLeftColumns().get(0).getName());
		assertEquals("ID", oJoin.getRightColumns().get(0).getName());
		assertTrue(CalculatedField.getCalculatedFieldInfo(oView).containsKey("DOUBLE_AMOUNT"));

		ExternalDataObject oSuppliers = (ExternalDataObject)oSession.findDataObjectByName("CsSuppliers");
		assertEquals("jdbc/Ext", oSuppliers.getJndiName());
		assertEquals("sup_id", oSuppliers.getExternalColumnName("SUPPLIER_ID"));
		assertTrue(oSuppliers.isFactDO());
		// A data source name maps to an array of JNDI names, here a single one.
		assertArrayEquals(new String[] {"jdbc/Warehouse"}, oSession.getDataSources().get("warehouse"));
		// An unknown name gives null rather than an exception.
		assertNull(oSession.findDataObjectByName("Nothing"));
	}

	@Test
	public void securityFiltersAndAccessFollowTheUsersRoles() throws Exception
	{
		ConfigSession oSession = write(c_strDefinitions);
		System.setProperty("beam.user", "alice");
		// Filters are keyed by role name.
		Map<String, Filter> mapFilters = oSession.getSecurityFiltersForQuery("CsOrders");
		ComparisonExpression oFilter = (ComparisonExpression)mapFilters.get("Sales").getExpression();
		assertEquals("REGION", oFilter.getExpressionColumn().toString());
		assertTrue(oSession.isDataObjectAccessAllowed("CsOrders", Action.SELECT));
		// The Sales grant lists only SELECT, so DELETE is refused.
		assertFalse(oSession.isDataObjectAccessAllowed("CsOrders", Action.DELETE));

		System.setProperty("beam.user", "bob");
		assertFalse(oSession.isDataObjectAccessAllowed("CsOrders", Action.SELECT));
		// Bob has no grant, yet one filter is still returned for CsOrders, and it is not keyed by
		// Sales.
		assertEquals(1, oSession.getSecurityFiltersForQuery("CsOrders").size());
		assertFalse(oSession.getSecurityFiltersForQuery("CsOrders").containsKey("Sales"));
	}
}

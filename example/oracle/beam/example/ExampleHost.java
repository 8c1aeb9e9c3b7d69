/*
 * Stands up a local back end, loads sample rows and runs one query against it. The system
 * properties are set first, so that the JNDI lookups and settings reads made by the later calls
 * see them. The CSV rows become one batch of insert operations. The persistence session applies
 * that batch in a single call, which also creates the Orders storage on first use. The modifier
 * file given as the first argument becomes a query model and runs through the query service. Its
 * rows are printed as pipe-separated lines under a line of column labels.
 */
package oracle.beam.example;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import oracle.beam.common.client.service.persistence.BeamPersistence;
import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.expressions.Convert;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.DateColumn;
import oracle.beam.common.model.operations.DecimalColumn;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.commonquery.CommonQueryService;
import oracle.beam.service.BeamServiceLocator;

/**
 * Plays the host that loads the back end: makes the JNDI names resolve (example/jndi), points the settings at the
 * sample definitions, loads the sample rows of example/orders.csv into the data object Orders, then runs the
 * modifier file named on the command line through the "commonQueryService" and prints the rows.
 */
public class ExampleHost
{
	public static void main(String[] in_astrArgs) throws Exception
	{
		// Simple-JNDI serves lookups from files under example/jndi, and the shared flag makes
		// every initial context see the same bindings.
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.SimpleJndiContextFactory");
		System.setProperty("org.osjava.sj.root", "example/jndi");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.colon.replace", "--");
		System.setProperty("jndi.syntax.separator", "/");
		System.setProperty("beam.definitions", "example/definitions.xml");
		System.setProperty("beam.user", "alice");

		BeamPersistence oPersistence = new BeamPersistenceClient().getEjbSession();
		List<String> lstLines = Files.readAllLines(Paths.get("example/orders.csv"));
		DataObjectOperations oOperations = new DataObjectOperations(lstLines.size());
		// The first line is taken as a header and skipped. Each other line must hold six
		// comma-separated fields in the order ORDER_ID, REGION, PRODUCT, QTY, PRICE, ORDER_DATE.
		for (String strLine : lstLines.subList(1, lstLines.size()))
		{
			String[] astrValues = strLine.split(",");
			DataObjectInsertOperation oInsert = new DataObjectInsertOperation("Orders", false);
			oInsert.addInsertColumn(new IntegerColumn("ORDER_ID", Long.parseLong(astrValues[0])));
			oInsert.addInsertColumn(new StringColumn("REGION", astrValues[1]));
			oInsert.addInsertColumn(new StringColumn("PRODUCT", astrValues[2]));
			oInsert.addInsertColumn(new IntegerColumn("QTY", Long.parseLong(astrValues[3])));
			oInsert.addInsertColumn(new DecimalColumn("PRICE", Convert.toDecimal(astrValues[4])));
			oInsert.addInsertColumn(new DateColumn("ORDER_DATE", Convert.toDateTime(astrValues[5])));
			oOperations.add(oInsert);
		}
		oPersistence.processDataObjectOperations(oOperations);

		CommonQueryService oService = (CommonQueryService)BeamServiceLocator.getInstance().getService("commonQueryService");
		// The first argument must be the path of the modifier file, which is read whole as UTF-8.
		String strModifier = new String(Files.readAllBytes(Paths.get(in_astrArgs[0])), "UTF-8");
		try (ResultSet oRows = oService.executeQuery(oService.getQueryModelBuilder().createModelFromModifier(strModifier)))
		{
			ResultSetMetaData oMetaData = oRows.getMetaData();
			StringBuilder oLine = new StringBuilder();
			// JDBC numbers columns from 1, and the labels are joined with " | ".
			for (int i = 1; i <= oMetaData.getColumnCount(); i++)
				oLine.append(i > 1 ? " | " : "").append(oMetaData.getColumnLabel(i));
			System.out.println(oLine);
			while (oRows.next())
			{
				oLine.setLength(0);
				for (int i = 1; i <= oMetaData.getColumnCount(); i++)
					oLine.append(i > 1 ? " | " : "").append(oRows.getString(i));
				System.out.println(oLine);
			}
		}
	}
}

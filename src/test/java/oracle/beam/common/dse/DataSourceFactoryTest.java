/*
 * Checks DataSourceFactory against JNDI. The default lookup yields a data source that connects, a
 * missing name fails with NamingException, and a bound object that is not a DataSource fails with
 * a BeamException naming it.
 */
package oracle.beam.common.dse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.beam.common.exceptions.BeamException;

import org.junit.Test;

public class DataSourceFactoryTest
{
	@Test
	public void findsTheDefaultDataSourceBoundInJndi() throws Exception
	{
		DataSource oDataSource = new DataSourceFactory().getDataSource();
		try (Connection oConnection = oDataSource.getConnection())
		{
			assertEquals("Oracle", oConnection.getMetaData().getDatabaseProductName());
		}
	}

	@Test
	public void aMissingNameOrAnotherObjectEndsInTheCodesException() throws Exception
	{
		try
		{
			new DataSourceFactory().getDataSource("jdbc/NoSuchDataSource");
			fail();
		}
		catch (NamingException e)
		{
		}
		// rebind replaces any earlier binding, so the test can run more than once against the same
		// context.
		new InitialContext().rebind("NotADataSource", "text");
		try
		{
			new DataSourceFactory().getDataSource("NotADataSource");
			fail();
		}
		catch (BeamException e)
		{
			assertTrue(e.getMessage().contains("Cannot find the data source NotADataSource"));
		}
	}
}

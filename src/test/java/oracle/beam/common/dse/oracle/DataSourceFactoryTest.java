package oracle.beam.common.dse.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import javax.sql.DataSource;

import oracle.beam.common.dse.StorageEngine;
import oracle.beam.common.dse.StorageEngineFactory;

import org.junit.Test;

/**
 * An Oracle data source from host, port and SID, with its connection cache, on which the storage engine
 * factory builds the Oracle engine.
 */
public class DataSourceFactoryTest
{
	@Test
	public void buildsTheOracleEngineOnTheDataSourceOfASid() throws Exception
	{
		// The second data source below differs in host and port but not in SID.
		DataSource oDataSource = new DataSourceFactory().getDataSource("dbhost", 1521, "SIDDB", "beam", "beam".toCharArray());
		StorageEngine oEngine = StorageEngineFactory.getStorageEngine(oDataSource);
		assertTrue(oEngine instanceof oracle.beam.common.dse.oracle.StorageEngine);
		oEngine.startup();
		oEngine.executeNonQuery("CREATE TABLE SID_ITEMS (ID NUMBER(19,0), NAME VARCHAR2(20))");
		// Bind values follow the SQL text, one per ? marker, in order.
		oEngine.executeNonQuery("INSERT INTO SID_ITEMS (ID, NAME) VALUES (?, ?)", 7L, "seven");

		// a second data source replaces the connection cache; the same SID is the same database
		DataSource oSecond = new DataSourceFactory().getDataSource("otherhost", 1522, "SIDDB", "beam", "beam".toCharArray());
		try (ResultSet oRows = StorageEngineFactory.getStorageEngine(oSecond).executeQuery("SELECT NAME FROM SID_ITEMS WHERE ID = ?", 7L))
		{
			assertTrue(oRows.next());
			assertEquals("seven", oRows.getString(1));
			// Exactly one row: the row inserted through the first data source's engine is read
			// through the second.
			assertFalse(oRows.next());
		}
	}
}

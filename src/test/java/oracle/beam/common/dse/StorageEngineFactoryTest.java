/*
 * Checks the storage engine factory's life cycle. Startup creates one default engine and logs the
 * database it runs on, and a repeat startup keeps that engine. An engine asked for by JNDI name is
 * a separate object, and shutdown stops the default engine and drops it. A second test checks that
 * an unsupported database product, a failed startup and an unknown JNDI name each end in their
 * expected exception. Both tests change the factory's static state, which the After method puts
 * back.
 */
package oracle.beam.common.dse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.naming.NamingException;

import oracle.beam.common.exceptions.BeamException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

public class StorageEngineFactoryTest
{
	/**
	 * Initialised when JUnit builds the test instance, before the test body runs, so it records
	 * the factory's state as the test found it.
	 */
	private final boolean m_bStarted = StorageEngineFactory.isStarted();

	@After
	public void restore() throws Exception
	{
		// Restarting or shutting down by that recorded state leaves the factory as it was before
		// this test, whatever the test did to it.
		if (m_bStarted)
			StorageEngineFactory.startup();
		else
			StorageEngineFactory.shutdown();
	}

	@Test
	public void startsTheOracleEngineOfTheDefaultDataSourceAndLogsIt() throws Exception
	{
		ByteArrayOutputStream oLog = new ByteArrayOutputStream();
		StreamHandler oHandler = new StreamHandler(oLog, new SimpleFormatter());
		Logger oLogger = Logger.getLogger(StorageEngineFactory.class.getName());
		// Starting from a shut-down factory makes the next startup the one that creates the engine
		// and writes the log record.
		StorageEngineFactory.shutdown();
		assertFalse(StorageEngineFactory.haveInstance());
		oLogger.addHandler(oHandler);
		StorageEngineFactory.startup();
		oLogger.removeHandler(oHandler);
		// StreamHandler buffers what it writes, so without this flush the record may not yet be in
		// the byte stream checked below.
		oHandler.flush();
		StorageEngine oEngine = StorageEngineFactory.getInstance();
		assertTrue(oEngine instanceof oracle.beam.common.dse.oracle.StorageEngine);
		assertTrue(oEngine.isStarted() && StorageEngineFactory.isStarted());
		assertTrue(oLog.toString(), oLog.toString().contains("Default storage engine established on " + oEngine.getDatabaseDescription() + "."));
		// A second startup while already started keeps the existing default engine instead of
		// replacing it.
		StorageEngineFactory.startup();
		assertSame(oEngine, StorageEngineFactory.getInstance());

		StorageEngine oOther = StorageEngineFactory.getStorageEngine("jdbc/BeamDataSource");
		assertNotSame(oEngine, oOther);
		assertTrue(oOther instanceof oracle.beam.common.dse.oracle.StorageEngine);

		StorageEngineFactory.shutdown();
		assertFalse(oEngine.isStarted());
		try
		{
			StorageEngineFactory.getInstance();
			fail();
		}
		catch (BeamException e)
		{
			assertEquals("NoDefaultStorageEngine", e.getKey());
		}
	}

	@Test
	public void anUnknownProductOrJndiNameEndsInTheCodesException() throws Exception
	{
		JdbcDataSource oH2 = new JdbcDataSource();
		oH2.setURL("jdbc:h2:mem:UnknownProduct");
		try
		{
			StorageEngineFactory.getStorageEngine(oH2);
			fail();
		}
		catch (BeamException e)
		{
			assertEquals("StorageEngineInstantiateFailed", e.getKey());
			assertEquals("UnsupportedDatabase", ((BeamException)e.getCause()).getKey());
			assertEquals("H2", ((BeamException)e.getCause()).getArguments()[0]);
		}
		StorageEngineFactory.shutdown();
		try
		{
			// A failed startup must leave the factory neither started nor holding an engine, as
			// the catch block checks.
			StorageEngineFactory.startup(oH2);
			fail();
		}
		catch (BeamException e)
		{
			assertEquals("StorageEngineFactoryStartFailed", e.getKey());
			assertFalse(StorageEngineFactory.isStarted() || StorageEngineFactory.haveInstance());
		}
		try
		{
			// An unknown JNDI name surfaces as the NamingException itself, not wrapped in a
			// BeamException.
			StorageEngineFactory.getStorageEngine("jdbc/NoSuchEngineDataSource");
			fail();
		}
		catch (NamingException e)
		{
		}
	}
}

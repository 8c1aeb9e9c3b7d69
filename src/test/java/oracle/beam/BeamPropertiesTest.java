/*
 * Checks that BeamProperties reads the file named by the system property beam.properties, converts
 * a value to the type of the given default, and lets a system property win over the file at lookup
 * time.
 */
package oracle.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;

public class BeamPropertiesTest
{
	@After
	public void tearDown()
	{
		// Clears both properties and reloads, so later tests see the settings without this test's
		// file.
		System.clearProperty("beam.properties");
		System.clearProperty("test.key");
		BeamProperties.reload();
	}

	@Test
	public void readsTheFileAndLetsSystemPropertiesOverrideIt() throws Exception
	{
		File oFile = File.createTempFile("beam", ".properties");
		oFile.deleteOnExit();
		try (FileWriter oWriter = new FileWriter(oFile))
		{
			oWriter.write("test.key=from file\ntest.size=25\n");
		}
		System.setProperty("beam.properties", oFile.getPath());
		BeamProperties.reload();
		assertEquals("from file", BeamProperties.getProperty("test.key"));
		assertEquals(Integer.valueOf(25), BeamProperties.getProperty("test.size", 10));
		assertEquals(Integer.valueOf(10), BeamProperties.getProperty("test.missing", 10));
		assertEquals("dflt", BeamProperties.getProperty("test.missing", "dflt"));
		assertNull(BeamProperties.getProperty("test.missing"));

		// No reload follows, so the system property is consulted at each lookup rather than only
		// at load.
		System.setProperty("test.key", "from system");
		assertEquals("from system", BeamProperties.getProperty("test.key", "dflt"));
	}
}

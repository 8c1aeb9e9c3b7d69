package oracle.beam;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's settings: a Java system property first, then the beam.properties file named by the system
 * property "beam.properties", else beam.properties on the classpath.
 */
public class BeamProperties
{
	private static Logger s_oLogger = Logger.getLogger(BeamProperties.class.getName());
	private static Properties s_oProperties;

	/**
	 * Loaded once and cached. If reading fails, the failure is logged and an empty set is cached,
	 * so the file is not read again until reload().
	 */
	private static synchronized Properties getProperties()
	{
		if (s_oProperties == null)
		{
			Properties oProperties = new Properties();
			String strFile = System.getProperty("beam.properties");
			// When the system property names a file, only that file is read; if it is missing,
			// there is no fallback to the classpath.
			try (InputStream oStream = strFile != null ? new FileInputStream(strFile)
				: BeamProperties.class.getClassLoader().getResourceAsStream("beam.properties"))
			{
				// With no file on the classpath the stream is null, and the settings stay empty
				// without a warning.
				if (oStream != null)
					oProperties.load(oStream);
			}
			catch (Exception e)
			{
				s_oLogger.log(Level.WARNING, "Cannot read beam.properties " + strFile, e);
			}
			s_oProperties = oProperties;
		}
		return s_oProperties;
	}

	/** Forgets the file read, so that the next call reads it again. */
	public static synchronized void reload()
	{
		s_oProperties = null;
	}

	public static String getProperty(String in_strKey)
	{
		// System properties are checked on every call, so a change to one takes effect without
		// reload().
		String strValue = System.getProperty(in_strKey);
		return strValue != null ? strValue : getProperties().getProperty(in_strKey);
	}

	public static String getProperty(String in_strKey, String in_strDefault)
	{
		String strValue = getProperty(in_strKey);
		return strValue != null ? strValue : in_strDefault;
	}

	public static Integer getProperty(String in_strKey, int in_iDefault)
	{
		String strValue = getProperty(in_strKey);
		// The value is trimmed first. A non-numeric value throws NumberFormatException instead of
		// giving the default.
		return strValue != null ? Integer.valueOf(strValue.trim()) : Integer.valueOf(in_iDefault);
	}
}

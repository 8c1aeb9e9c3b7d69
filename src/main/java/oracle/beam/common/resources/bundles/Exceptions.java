/*
 * Reads the numeric error code at the start of an Exceptions bundle message.
 */
package oracle.beam.common.resources.bundles;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The exception messages (Exceptions.properties): each message starts with its error code, "BEAM-NNNNN: ".
 */
public class Exceptions
{
	public static final String BUNDLE = "Exceptions";

	public static Integer getErrorCode(String in_strKey)
	{
		try
		{
			// The class's own name is the bundle base name, the same bundle Resource reaches
			// through BUNDLE.
			String strMessage = ResourceBundle.getBundle(Exceptions.class.getName()).getString(in_strKey);
			int iColon = strMessage.indexOf(':');
			// The code is the text between "BEAM-" and the first colon, so "BEAM-123: ..." gives
			// 123; iColon > 5 rules out an empty code.
			return strMessage.startsWith("BEAM-") && iColon > 5 ? Integer.valueOf(strMessage.substring(5, iColon)) : null;
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}
}

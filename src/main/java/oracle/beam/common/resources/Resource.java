/*
 * Looks up a message pattern by key in a bundle under BUNDLE_PACKAGE and fills it with
 * MessageFormat; a missing bundle or key falls back to the key itself.
 */
package oracle.beam.common.resources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the server's resource bundles (oracle.beam.common.resources.bundles.*), formatted with their arguments.
 */
public class Resource
{
	public static final String BUNDLE_PACKAGE = "oracle.beam.common.resources.bundles.";

	public static String getString(String in_strBundle, String in_strKey, Object[] in_oArgs)
	{
		String strPattern;
		try
		{
			strPattern = ResourceBundle.getBundle(BUNDLE_PACKAGE + in_strBundle).getString(in_strKey);
		}
		catch (MissingResourceException e)
		{
			// With key "X" and arguments "a", "b", the fallback gives "X: a", because only {0} is
			// placed.
			strPattern = in_strKey + (in_oArgs != null && in_oArgs.length > 0 ? ": {0}" : "");
		}
		return in_oArgs == null || in_oArgs.length == 0 ? strPattern : MessageFormat.format(strPattern, in_oArgs);
	}
}

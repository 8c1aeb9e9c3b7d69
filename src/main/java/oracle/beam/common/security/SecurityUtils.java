package oracle.beam.common.security;

import oracle.beam.BeamProperties;

/**
 * Who is running the request: the server's user is the setting beam.user.
 */
public class SecurityUtils
{
	/** The current user's name, or null when beam.user is not set. */
	public static String getCurrentUserName()
	{
		return BeamProperties.getProperty("beam.user");
	}
}

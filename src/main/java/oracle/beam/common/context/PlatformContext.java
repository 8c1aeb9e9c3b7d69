package oracle.beam.common.context;

import oracle.beam.BeamProperties;

/**
 * What the platform that hosts the server provides: the JNDI names of its JMS resources, from the settings.
 */
public class PlatformContext
{
	public static final String c_strJmsXAConnectionFactoryKey = "jms.xa.connectionfactory.jndi";
	public static final String c_strJmsXAConnectionFactoryDefault = "jms/BeamXAConnectionFactory";

	public String getJmsXAConnectionFactoryName()
	{
		// Read on every call; the default applies when neither a system property nor the settings
		// file gives a value.
		return BeamProperties.getProperty(c_strJmsXAConnectionFactoryKey, c_strJmsXAConnectionFactoryDefault);
	}
}

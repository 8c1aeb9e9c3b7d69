/*
 * Holds one JMS connection at a time. startup opens and starts it, createSession requires it, and
 * shutdown closes it and clears the field so that startup can open a new one. Destination lookups
 * go straight to the JndiContext and need no open connection.
 */
package oracle.beam.common.context;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

import oracle.beam.common.exceptions.BeamException;

/**
 * A JMS connection from the connection factory bound in JNDI under the given name (the platform's XA factory
 * when no name is given), and the JNDI lookups of the destinations used on it.
 */
public class JmsContext
{
	private static Logger s_oLogger = Logger.getLogger(JmsContext.class.getName());

	private final JndiContext m_oJndiContext;
	private final String m_strConnectionFactoryName;
	private final String m_strUser;
	private final String m_strPassword;
	private Connection m_oConnection;

	public JmsContext(PlatformContext in_oPlatformContext, JndiContext in_oJndiContext, String in_strConnectionFactoryName,
		String in_strUser, String in_strPassword)
	{
		m_oJndiContext = in_oJndiContext;
		// A null factory name falls back to the platform's XA factory name from the settings.
		m_strConnectionFactoryName = in_strConnectionFactoryName != null ? in_strConnectionFactoryName
			: in_oPlatformContext.getJmsXAConnectionFactoryName();
		m_strUser = in_strUser;
		m_strPassword = in_strPassword;
	}

	public synchronized void startup() throws BeamException, JMSException
	{
		// Calling startup again while connected does nothing.
		if (m_oConnection != null)
			return;
		ConnectionFactory oFactory = (ConnectionFactory)m_oJndiContext.lookup(m_strConnectionFactoryName);
		// Without a user the factory's default identity is used; with one, the password is passed
		// as given.
		m_oConnection = m_strUser == null ? oFactory.createConnection() : oFactory.createConnection(m_strUser, m_strPassword);
		try
		{
			m_oConnection.start();
		}
		catch (JMSException e)
		{
			// close it, so that startup can be tried again
			shutdown();
			throw e;
		}
		s_oLogger.log(Level.FINE, "JMS connection opened on " + m_strConnectionFactoryName);
	}

	public synchronized void shutdown() throws JMSException
	{
		if (m_oConnection != null)
		{
			m_oConnection.close();
			m_oConnection = null;
		}
	}

	public synchronized Session createSession(boolean in_bTransacted, int in_iAcknowledgeMode) throws JMSException
	{
		// Sessions are handed out only between startup and shutdown.
		if (m_oConnection == null)
			throw new JMSException("The JMS context on " + m_strConnectionFactoryName + " is not started");
		return m_oConnection.createSession(in_bTransacted, in_iAcknowledgeMode);
	}

	public Object lookup(String in_strJndiName) throws BeamException
	{
		return m_oJndiContext.lookup(in_strJndiName);
	}
}

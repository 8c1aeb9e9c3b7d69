package oracle.beam.common.event.jms;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import oracle.beam.common.context.JmsContext;
import oracle.beam.common.exceptions.BeamException;

/**
 * Publishes server events as object messages on a topic bound in JNDI. The session is made with the given
 * transacted flag and acknowledge mode (javax.jms.Session.AUTO_ACKNOWLEDGE is 1). The dispatcher owns the
 * JMS context it is given: shutdown closes its connection too.
 */
public class EventDispatcher
{
	private final JmsContext m_oJmsContext;
	private final String m_strTopicName;
	private final boolean m_bTransacted;
	private final int m_iAcknowledgeMode;
	private Session m_oSession;
	private MessageProducer m_oProducer;

	public EventDispatcher(JmsContext in_oJmsContext, String in_strTopicJndiName, boolean in_bTransacted, int in_iAcknowledgeMode)
	{
		m_oJmsContext = in_oJmsContext;
		m_strTopicName = in_strTopicJndiName;
		m_bTransacted = in_bTransacted;
		m_iAcknowledgeMode = in_iAcknowledgeMode;
	}

	/**
	 * startup must run before dispatchObjectEvent. All methods are synchronized because a JMS
	 * session serves one thread at a time.
	 */
	public synchronized void startup() throws BeamException, JMSException
	{
		Topic oTopic = (Topic)m_oJmsContext.lookup(m_strTopicName);
		m_oSession = m_oJmsContext.createSession(m_bTransacted, m_iAcknowledgeMode);
		m_oProducer = m_oSession.createProducer(oTopic);
	}

	/** Sends the event with each of the properties set as a string property of the message. */
	public synchronized void dispatchObjectEvent(Serializable in_oEvent, Properties in_oProperties) throws JMSException
	{
		// The producer is null before startup and after shutdown.
		if (m_oProducer == null)
			throw new JMSException("The event dispatcher on " + m_strTopicName + " is not started");
		ObjectMessage oMessage = m_oSession.createObjectMessage(in_oEvent);
		if (in_oProperties != null)
			for (String strName : in_oProperties.stringPropertyNames())
				oMessage.setStringProperty(strName, in_oProperties.getProperty(strName));
		m_oProducer.send(oMessage);
		// In a transacted session each event is committed alone, so subscribers get it without
		// waiting for later sends.
		if (m_bTransacted)
			m_oSession.commit();
	}

	public synchronized void shutdown() throws JMSException
	{
		try
		{
			// The fields are cleared and the context is shut down even if close throws, so any
			// later dispatch fails as not started.
			if (m_oSession != null)
				m_oSession.close();
		}
		finally
		{
			m_oSession = null;
			m_oProducer = null;
			m_oJmsContext.shutdown();
		}
	}
}

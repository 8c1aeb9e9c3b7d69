/*
 * Creates the initial context on the first lookup and reuses it afterwards. Lookups are
 * synchronized, and a NamingException is rethrown as a BeamException carrying the looked-up name.
 */
package oracle.beam.common.context;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.beam.common.exceptions.BeamException;

/**
 * The server's JNDI: lookups in the initial context that jndi.properties configures.
 */
public class JndiContext
{
	private InitialContext m_oContext;

	public synchronized Object lookup(String in_strName) throws BeamException
	{
		try
		{
			if (m_oContext == null)
				m_oContext = new InitialContext();
			return m_oContext.lookup(in_strName);
		}
		catch (NamingException e)
		{
			throw new BeamException(e, "JndiLookupFailed", in_strName);
		}
	}
}

/*
 * Carries a server error as a resource key plus its arguments. The message is resolved once, at
 * construction, through Resource.getString on the Exceptions bundle, and the numeric code is
 * looked up only when asked for.
 */
package oracle.beam.common.exceptions;

import java.io.Serializable;

import oracle.beam.common.resources.Resource;
import oracle.beam.common.resources.bundles.Exceptions;

/**
 * A server error: its resource key gives the error code and the message, formatted with the arguments.
 */
public class BeamException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String m_strKey;
	private final Serializable[] m_oArgs;

	public BeamException(String in_strKey, Serializable... in_oArgs)
	{
		this(null, in_strKey, in_oArgs);
	}

	public BeamException(Throwable in_oCause, String in_strKey, Serializable... in_oArgs)
	{
		super(Resource.getString(Exceptions.BUNDLE, in_strKey, in_oArgs), in_oCause);
		m_strKey = in_strKey;
		m_oArgs = in_oArgs;
	}

	public String getKey()
	{
		return m_strKey;
	}

	public Serializable[] getArguments()
	{
		return m_oArgs;
	}

	public int getErrorCode()
	{
		Integer oCode = Exceptions.getErrorCode(m_strKey);
		// A key with no registered code yields -1 rather than null, so callers always get a
		// primitive int.
		return oCode != null ? oCode.intValue() : -1;
	}
}

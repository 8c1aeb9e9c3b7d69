package oracle.beam.cqservice.services;

import java.io.Serializable;

/**
 * A registered continuous query as the engine saw it when asked.
 */
public class QueryInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum QueryStatus
	{
		/** Registered and started. */
		ACTIVE,
		/** Registered, not started or stopped. */
		INACTIVE
	}

	private final String m_strId;
	/**
	 * Fixed at construction: a later start or stop of the query does not change this object.
	 */
	private final QueryStatus m_eStatus;

	public QueryInfo(String in_strId, QueryStatus in_eStatus)
	{
		m_strId = in_strId;
		m_eStatus = in_eStatus;
	}

	public String getId()
	{
		return m_strId;
	}

	public QueryStatus getStatus()
	{
		return m_eStatus;
	}
}

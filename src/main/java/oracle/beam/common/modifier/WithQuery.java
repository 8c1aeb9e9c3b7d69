package oracle.beam.common.modifier;

import java.io.Serializable;

/**
 * The SQL query that a CQL query reads as a relation (WITH subjectArea.queryName AS "sql" REFRESH ON ... EVERY ...).
 */
public class WithQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final IModifier m_oModifier;
	private final String m_strSubjectArea;
	private final String m_strQueryName;
	private final String m_strRefreshOn;
	/**
	 * Already the full text after EVERY, interval and unit together, not assembled from parts as
	 * in ScheduledQuery.
	 */
	private final String m_strRefreshEvery;
	/**
	 * Every field is final, so the refresh settings cannot change after construction.
	 */
	private final boolean m_bStartImmediate;

	/**
	 * No argument is checked; nulls are stored as they are.
	 */
	public WithQuery(IModifier in_oModifier, String in_strSubjectArea, String in_strQueryName, String in_strRefreshOn,
		String in_strRefreshEvery, boolean in_bStartImmediate)
	{
		m_oModifier = in_oModifier;
		m_strSubjectArea = in_strSubjectArea;
		m_strQueryName = in_strQueryName;
		m_strRefreshOn = in_strRefreshOn;
		m_strRefreshEvery = in_strRefreshEvery;
		m_bStartImmediate = in_bStartImmediate;
	}

	public IModifier getModifier()
	{
		return m_oModifier;
	}

	public String getSubjectArea()
	{
		return m_strSubjectArea;
	}

	public String getQueryName()
	{
		return m_strQueryName;
	}

	/** The first refresh, null when the relation is read once. */
	public String getRefreshOn()
	{
		return m_strRefreshOn;
	}

	/** The text after EVERY, e.g. "30 seconds". */
	public String getRefreshEvery()
	{
		return m_strRefreshEvery;
	}

	public boolean getStartImmediate()
	{
		return m_bStartImmediate;
	}
}

package oracle.beam.common.modifier;

import java.io.Serializable;
import java.util.List;

/**
 * A query that the CQL engine runs on a schedule: from refreshOn, every refresh interval and unit
 * (CREATE SCHEDULED QUERY name AS "SELECT fields FROM (...)" REFRESH ON "..." EVERY n unit).
 */
public class ScheduledQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strScheduledQueryName;
	private final List<RecordFieldInfo> m_lstRecordFieldInfo;
	private long m_lRefreshInterval;
	private final String m_strRefreshOn;
	private String m_strRefreshEvery;
	/**
	 * False unless setStartImmediate is called; the constructor leaves it unset.
	 */
	private boolean m_bStartImmediate;

	/**
	 * @param in_lstRecordFieldInfo the fields selected from the query, null for all
	 * @param in_lRefreshInterval the number of units between runs, null if set later
	 * @param in_strRefreshOn the first run, "yyyy/MM/dd hh:mm:ss a Z"
	 * @param in_strRefreshEvery the unit of the interval ("seconds", "minutes", ...)
	 */
	public ScheduledQuery(String in_strScheduledQueryName, List<RecordFieldInfo> in_lstRecordFieldInfo, Long in_lRefreshInterval,
		String in_strRefreshOn, String in_strRefreshEvery)
	{
		m_strScheduledQueryName = in_strScheduledQueryName;
		// Kept by reference, not copied; null stands for all fields.
		m_lstRecordFieldInfo = in_lstRecordFieldInfo;
		// A null interval becomes 0, which getRefreshEvery reads as "no interval" and then returns
		// the unit alone.
		m_lRefreshInterval = in_lRefreshInterval != null ? in_lRefreshInterval.longValue() : 0;
		m_strRefreshOn = in_strRefreshOn;
		m_strRefreshEvery = in_strRefreshEvery;
	}

	public String getScheduledQueryName()
	{
		return m_strScheduledQueryName;
	}

	public List<RecordFieldInfo> getRecordFieldInfoList()
	{
		return m_lstRecordFieldInfo;
	}

	public String getRefreshOn()
	{
		return m_strRefreshOn;
	}

	public void setRefreshInterval(long in_lRefreshInterval)
	{
		m_lRefreshInterval = in_lRefreshInterval;
	}

	public void setRefreshEvery(String in_strUnit)
	{
		m_strRefreshEvery = in_strUnit;
	}

	/** The text after EVERY: the interval and its unit, e.g. "30 seconds". */
	public String getRefreshEvery()
	{
		// Only a positive interval is prefixed: 30 with "seconds" gives "30 seconds", while 0 or
		// less gives "seconds" alone.
		return m_lRefreshInterval > 0 ? m_lRefreshInterval + " " + m_strRefreshEvery : m_strRefreshEvery;
	}

	public void setStartImmediate(boolean in_bStartImmediate)
	{
		m_bStartImmediate = in_bStartImmediate;
	}

	public boolean getStartImmediate()
	{
		return m_bStartImmediate;
	}
}

package oracle.beam.common.modifier;

/**
 * An active-now window of a number of calendar periods (e.g. the last 2 days).
 */
public class PeriodicActiveNowSettings extends ActiveNowSettings
{
	private static final long serialVersionUID = 1L;

	private final Period m_ePeriod;
	/**
	 * Kept as given: the constructor accepts zero or negative counts without a check.
	 */
	private final int m_iOffset;

	public PeriodicActiveNowSettings(String in_strFieldID, Period in_ePeriod, int in_iOffset)
	{
		super(in_strFieldID);
		m_ePeriod = in_ePeriod;
		m_iOffset = in_iOffset;
	}

	public Period getPeriod()
	{
		return m_ePeriod;
	}

	public int getOffset()
	{
		return m_iOffset;
	}
}

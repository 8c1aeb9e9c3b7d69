/*
 * Holds an absolute active-now window as a minimum age already converted to seconds, plus a
 * re-evaluation interval; ModifierFactory uses AbsoluteTimeUnit to convert the age before building
 * it.
 */
package oracle.beam.common.modifier;

/**
 * An active-now window of a fixed age in seconds, re-evaluated every interval (in seconds).
 */
public class AbsoluteActiveNowSettings extends ActiveNowSettings
{
	private static final long serialVersionUID = 1L;

	public enum AbsoluteTimeUnit
	{
		weeks, days, hours, minutes, seconds;

		/**
		 * Multiplies by the unit's length in seconds: 2 days give 2 * 24 * 3600 = 172800, and
		 * seconds, the default branch, return the value unchanged.
		 */
		public int toSeconds(int in_iValue)
		{
			switch (this)
			{
				case weeks:
					return in_iValue * 7 * 24 * 3600;
				case days:
					return in_iValue * 24 * 3600;
				case hours:
					return in_iValue * 3600;
				case minutes:
					return in_iValue * 60;
				default:
					return in_iValue;
			}
		}
	}

	private final int m_iMinimumAgeInSeconds;
	private final long m_lInterval;

	public AbsoluteActiveNowSettings(String in_strFieldID, int in_iMinimumAgeInSeconds, long in_lInterval)
	{
		super(in_strFieldID);
		m_iMinimumAgeInSeconds = in_iMinimumAgeInSeconds;
		m_lInterval = in_lInterval;
	}

	public int getMinimumAgeInSeconds()
	{
		return m_iMinimumAgeInSeconds;
	}

	public long getInterval()
	{
		return m_lInterval;
	}
}

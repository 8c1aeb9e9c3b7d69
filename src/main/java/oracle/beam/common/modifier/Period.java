package oracle.beam.common.modifier;

/**
 * The unit of a periodic active-now window.
 */
public enum Period
{
	/**
	 * Listed from the longest unit to the shortest.
	 */
	YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE
}

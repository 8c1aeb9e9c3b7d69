package oracle.beam.common.modifier;

/**
 * The order of a sort; NONE means the field is not sorted.
 */
public enum SortOrder
{
	ASC, DESC, NONE;

	/** The SQL keyword of a sort order, or null when there is none. */
	public static String toString(SortOrder in_eSortOrder)
	{
		// Null and NONE both give null; ASC and DESC give their own names.
		return in_eSortOrder == null || in_eSortOrder == NONE ? null : in_eSortOrder.name();
	}
}

package oracle.beam.common.model.flextable;

import java.util.Map;

import oracle.beam.common.model.dataobject.Column;

/**
 * The physical table behind a data object hierarchy: the system columns and, per flex type, a number of
 * generic columns named prefix + index (STRING1, LONG2, ...).
 */
public class FlexTable
{
	private static final String c_strTableNamePrefix = "BEAM_FLEX_";

	private final long m_lId;
	private final Map<String, Integer> m_oFlexColumnCounts;

	public FlexTable(long in_lId, Map<String, Integer> in_oFlexColumnCounts)
	{
		m_lId = in_lId;
		m_oFlexColumnCounts = in_oFlexColumnCounts;
	}

	public long getId()
	{
		return m_lId;
	}

	public String getName()
	{
		// Id 7 gives "BEAM_FLEX_7".
		return c_strTableNamePrefix + m_lId;
	}

	public int getFlexColumnCount(String in_strFlexColumnPrefix)
	{
		Integer oCount = m_oFlexColumnCounts.get(in_strFlexColumnPrefix);
		// A flex type missing from the map counts as 0 columns.
		return oCount == null ? 0 : oCount.intValue();
	}

	public static String getFlexColumnName(Column in_oColumn, int in_iIndex)
	{
		// LONG with index 2 gives "LONG2". The index is not checked against getFlexColumnCount.
		return in_oColumn.getFlexColumnPrefix() + in_iIndex;
	}

	/** A system column (index 0) is stored under its own name. */
	public static String getFlexColumnName(Column in_oColumn)
	{
		// Index 0 is what marks a system column; a flex column index starts at 1.
		return in_oColumn.getFlexColumnIndex() == 0 ? in_oColumn.getName() : getFlexColumnName(in_oColumn, in_oColumn.getFlexColumnIndex());
	}
}

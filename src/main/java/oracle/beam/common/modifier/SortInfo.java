package oracle.beam.common.modifier;

import java.io.Serializable;

/**
 * One entry of the ORDER BY list of a flat query.
 */
public class SortInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strFieldName;
	/**
	 * May be NONE or null; SortOrder.toString turns both into no keyword.
	 */
	private final SortOrder m_eSortOrder;

	public SortInfo(String in_strFieldName, SortOrder in_eSortOrder)
	{
		m_strFieldName = in_strFieldName;
		m_eSortOrder = in_eSortOrder;
	}

	public String getFieldName()
	{
		return m_strFieldName;
	}

	public SortOrder getSortOrder()
	{
		return m_eSortOrder;
	}
}

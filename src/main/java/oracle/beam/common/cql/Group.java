/*
 * Renders the grouping expressions joined with a comma and a space, so a and b give a, b.
 */
package oracle.beam.common.cql;

import java.util.List;

/**
 * The GROUP BY list.
 */
public class Group
{
	private List<String> m_lstGroupList;

	public void setGroupList(List<String> in_lstGroupList)
	{
		m_lstGroupList = in_lstGroupList;
	}

	@Override
	public String toString()
	{
		return String.join(", ", m_lstGroupList);
	}
}

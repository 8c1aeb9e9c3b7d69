package oracle.beam.common.cql;

import java.util.List;

/**
 * The select list: [DISTINCT] item, item ... (each item CQL text, "expr [AS alias]"); * when empty.
 */
public class Project
{
	private boolean m_bDistinct;
	private List<String> m_lstProjectList;

	public void setDistinct(Boolean in_bDistinct)
	{
		// Null counts as false, so DISTINCT is written only for an explicit true.
		m_bDistinct = in_bDistinct != null && in_bDistinct.booleanValue();
	}

	public void setProjectList(List<String> in_lstProjectList)
	{
		m_lstProjectList = in_lstProjectList;
	}

	@Override
	public String toString()
	{
		// A null or empty list renders "*", so the select list is never blank.
		String strList = m_lstProjectList == null || m_lstProjectList.isEmpty() ? "*" : String.join(", ", m_lstProjectList);
		return m_bDistinct ? "DISTINCT " + strList : strList;
	}
}

package oracle.beam.common.modifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One grouping level: its grouping columns and, on the last level, the aggregates and calculated aggregates.
 */
public class Group implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<GroupRecordFieldInfo> m_lstColumns = new ArrayList<GroupRecordFieldInfo>();
	private final List<GroupField> m_lstAggregates = new ArrayList<GroupField>();
	private final List<GroupField> m_lstCalculatedAggregates = new ArrayList<GroupField>();

	/**
	 * Counts grouping columns only, not aggregates.
	 */
	public int getCount()
	{
		return m_lstColumns.size();
	}

	public GroupRecordFieldInfo get(int in_iIndex)
	{
		return m_lstColumns.get(in_iIndex);
	}

	public void add(GroupRecordFieldInfo in_oColumn)
	{
		m_lstColumns.add(in_oColumn);
	}

	/**
	 * The live list: ModifierFactory adds aggregates to it directly.
	 */
	public List<GroupField> getAggregates()
	{
		return m_lstAggregates;
	}

	public List<GroupField> getCalculatedAggregates()
	{
		return m_lstCalculatedAggregates;
	}

	/** The aggregates followed by the calculated aggregates, in the order they are selected. */
	public List<GroupField> getGroupFields()
	{
		// A new list on each call, so changing it affects neither source list. Its indexes are
		// what topNMeasure counts: with 2 aggregates and 1 calculated aggregate, the calculated
		// one is index 2.
		List<GroupField> lstFields = new ArrayList<GroupField>(m_lstAggregates);
		lstFields.addAll(m_lstCalculatedAggregates);
		return lstFields;
	}
}

package oracle.beam.common.cql.modifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The select part of a CQL modifier: distinct, the select items, group by, having and order by.
 */
public class ProjectT
{
	/**
	 * False unless "true" was given. It is null only on the default ProjectT a Modifier starts
	 * with.
	 */
	Boolean m_bDistinct;
	/**
	 * Null only on that default, never on a project read from <project>.
	 */
	RecordFields m_oRecordFields;
	String m_strHavingClause;
	/**
	 * Null without any <groupBy>.
	 */
	GroupList m_oGroupList;
	OrderByList m_oOrderByList;

	public Boolean isDistinct()
	{
		return m_bDistinct;
	}

	public RecordFields getRecordFields()
	{
		return m_oRecordFields;
	}

	public String getHavingClause()
	{
		return m_strHavingClause;
	}

	public GroupList getGroupList()
	{
		return m_oGroupList;
	}

	public OrderByList getOrderByList()
	{
		return m_oOrderByList;
	}

	/** The select items, each CQL text "expr [AS alias]". */
	public static class RecordFields
	{
		final List<String> m_lstRecordField = new ArrayList<String>();

		public List<String> getRecordField()
		{
			return m_lstRecordField;
		}
	}

	public static class GroupList
	{
		final List<String> m_lstGroupBy = new ArrayList<String>();

		public List<String> getGroupBy()
		{
			return m_lstGroupBy;
		}
	}

	/** The sort items; rows (may be null) keeps only the first rows of the ordered result. */
	public static class OrderByList
	{
		final List<OrderByAttrT> m_lstOrderByAttr = new ArrayList<OrderByAttrT>();
		/**
		 * Null when the rows attribute is absent.
		 */
		Integer m_oRows;

		public List<OrderByAttrT> getOrderByAttr()
		{
			return m_lstOrderByAttr;
		}

		public Integer getRows()
		{
			return m_oRows;
		}
	}
}

package oracle.beam.config.model.dataobject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.beam.config.model.BeamObjectList;
import oracle.beam.config.model.dataobject.calculated.CalculatedField;
import oracle.beam.config.model.query.Filter;

/**
 * A data object that is a view over physical data objects: its columns name columns of those, joined from the
 * fact data object (the left side of the first join) to dimension ones; with calculated fields and a filter.
 */
public class LogicalDataObject extends BeamDataObject
{
	/** A column of the logical data object: a column of one of its physical data objects under its own name. */
	public static class LogicalColumn extends Column
	{
		/**
		 * The wrapped column belongs to a physical data object, and its type is copied at
		 * construction.
		 */
		private final IColumn m_oColumn;

		public LogicalColumn(LogicalDataObject in_oDataObject, String in_strName, IColumn in_oColumn)
		{
			super(in_oDataObject, in_strName, in_oColumn.getDataType());
			m_oColumn = in_oColumn;
		}

		/** The physical column. */
		public IColumn getColumn()
		{
			return m_oColumn;
		}
	}

	/** A join: the left (fact) columns equal the right (dimension) columns pairwise. */
	public static class LogicalJoin
	{
		/**
		 * The two lists are pairwise: left column i equals right column i.
		 */
		private final BeamObjectList<IColumn> m_lstLeftColumns = new BeamObjectList<IColumn>();
		private final BeamObjectList<IColumn> m_lstRightColumns = new BeamObjectList<IColumn>();
		private final LogicalDataObjectJoinType m_eJoinType;

		public LogicalJoin(LogicalDataObjectJoinType in_eJoinType)
		{
			m_eJoinType = in_eJoinType;
		}

		public BeamObjectList<IColumn> getLeftColumns()
		{
			return m_lstLeftColumns;
		}

		public BeamObjectList<IColumn> getRightColumns()
		{
			return m_lstRightColumns;
		}

		public LogicalDataObjectJoinType getJoinType()
		{
			return m_eJoinType;
		}
	}

	private final List<PhysicalDataObject> m_lstDataObjects = new ArrayList<PhysicalDataObject>();
	private final BeamObjectList<LogicalColumn> m_lstLogicalColumns = new BeamObjectList<LogicalColumn>();
	private final BeamObjectList<LogicalJoin> m_lstJoins = new BeamObjectList<LogicalJoin>();
	private final List<CalculatedField> m_lstCalculatedFields = new ArrayList<CalculatedField>();
	private final boolean m_bIncludeCFinView;
	/**
	 * Null when the definition has no filter element.
	 */
	private Filter m_oFilter;

	public LogicalDataObject(String in_strName, String in_strAlias, String in_strOwner, boolean in_bIncludeCFinView)
	{
		super(in_strName, in_strAlias, in_strOwner);
		m_bIncludeCFinView = in_bIncludeCFinView;
	}

	public void addColumn(String in_strName, IColumn in_oColumn)
	{
		LogicalColumn oColumn = new LogicalColumn(this, in_strName, in_oColumn);
		m_lstLogicalColumns.add(oColumn);
		// Added to both lists, so getColumns (used by findByName when filters are read) and
		// getAllColumns hold the same columns.
		m_lstColumns.add(oColumn);
	}

	public void setFilter(Filter in_oFilter)
	{
		m_oFilter = in_oFilter;
	}

	/** The physical data objects, in the order of their table aliases A1, A2, ... */
	public List<PhysicalDataObject> getDataObjects()
	{
		// The live list. ConfigSession adds sources to it, and the first source is the default for
		// columns.
		return m_lstDataObjects;
	}

	public BeamObjectList<LogicalColumn> getAllColumns()
	{
		return m_lstLogicalColumns;
	}

	/** The columns, leaving out any whose cleaned name an earlier column has already (a view needs unique names). */
	public List<LogicalColumn> getAllUniqueColumns()
	{
		List<LogicalColumn> lstColumns = new ArrayList<LogicalColumn>();
		Set<String> oNames = new HashSet<String>();
		for (LogicalColumn oColumn : m_lstLogicalColumns)
		{
			// The first column wins. "Order Id" and "Order-Id" keep only the earlier one.
			if (oNames.add(oColumn.getCleanedName()))
				lstColumns.add(oColumn);
		}
		return lstColumns;
	}

	/** The cleaned name of the logical column over column in_strColumnName of the named physical data object, or null. */
	public String getUniqueColumnIdentifier(String in_strPhysicalDOName, String in_strColumnName)
	{
		// Returns the first match, comparing defined (not cleaned) physical names exactly.
		for (LogicalColumn oColumn : m_lstLogicalColumns)
		{
			if (oColumn.getColumn().getDataObject().getName().equals(in_strPhysicalDOName) && oColumn.getColumn().getName().equals(in_strColumnName))
				return oColumn.getCleanedName();
		}
		return null;
	}

	/** The joins as definitions give them; the callers merge the column lists of the copies handed out. */
	public BeamObjectList<LogicalJoin> getJoins()
	{
		// The copies hold new lists of the same column objects, so callers may merge them without
		// changing the definition.
		BeamObjectList<LogicalJoin> lstJoins = new BeamObjectList<LogicalJoin>();
		for (LogicalJoin oJoin : m_lstJoins)
		{
			LogicalJoin oCopy = new LogicalJoin(oJoin.getJoinType());
			oCopy.getLeftColumns().addAll(oJoin.getLeftColumns());
			oCopy.getRightColumns().addAll(oJoin.getRightColumns());
			lstJoins.add(oCopy);
		}
		return lstJoins;
	}

	public void addJoin(LogicalJoin in_oJoin)
	{
		m_lstJoins.add(in_oJoin);
	}

	public List<CalculatedField> getCalculatedFields()
	{
		return m_lstCalculatedFields;
	}

	public boolean isIncludeCFinView()
	{
		return m_bIncludeCFinView;
	}

	/** A copy of the filter (callers rewrite its column names), or null. */
	public Filter getFilter()
	{
		// A clone, so rewriting it leaves the stored filter unchanged.
		return m_oFilter != null ? (Filter)m_oFilter.clone() : null;
	}
}

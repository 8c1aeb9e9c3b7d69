package oracle.beam.common.model.dataobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.model.flextable.FlexTable;

/**
 * An internal data object as stored: rows in a flex table, shown with the data object's column names by a view.
 * A child data object (getParent() != null) shares its root's flex table; its rows are those whose hierarchy
 * column starts with its hierarchy path ("/ROOT/CHILD/").
 */
public class DataObject
{
	/** One prototype column per flex type, in the order the flex table lays them out. */
	public static final Column[] COLUMN_TYPES = {
		new Column("STRING", "STRING", 0, false, null),
		new Column("LONGSTRING", "LONGSTRING", 0, false, null),
		new Column("LONG", "LONG", 0, false, null),
		new Column("FLOAT", "FLOAT", 0, false, null),
		new Column("DECIMAL", "DECIMAL", 0, false, null),
		new Column("DATE", "DATE", 0, false, null)};

	/**
	 * The system columns have index 0, so FlexTable stores them under their own names, e.g.
	 * BEAM_ID.
	 */
	private static final Column c_oIdColumn = new Column("BEAM_ID", "LONG", 0, false, null);
	private static final Column c_oHierarchyColumn = new Column("DATAOBJECT_HIERARCHY", "LONGSTRING", 0, false, null);
	private static final Column c_oCreatedColumn = new Column("DATAOBJECT_CREATED", "DATE", 0, false, null);
	private static final Column c_oModifiedColumn = new Column("DATAOBJECT_MODIFIED", "DATE", 0, false, null);
	/**
	 * getColumn searches this list first, so a data object column with a system column's name is
	 * never found by name.
	 */
	private static final List<Column> c_lstSystemColumns = Arrays.asList(c_oIdColumn, c_oHierarchyColumn, c_oCreatedColumn, c_oModifiedColumn);
	private static final String c_strViewNamePrefix = "BEAM_VIEW_";

	private final long m_lId;
	private final String m_strName;
	private final DataObject m_oParent;
	private final String m_strHierarchy;
	private final FlexTable m_oFlexTable;
	private final List<Column> m_lstLocalColumns;
	private final List<Column> m_lstColumns = new ArrayList<Column>();

	/**
	 * @param in_strHierarchyName the data object's segment of the hierarchy path
	 * @param in_lstLocalColumns the columns this data object adds to its parent's
	 */
	public DataObject(long in_lId, String in_strName, String in_strHierarchyName, DataObject in_oParent, FlexTable in_oFlexTable, List<Column> in_lstLocalColumns)
	{
		m_lId = in_lId;
		m_strName = in_strName;
		m_oParent = in_oParent;
		// The path always starts and ends with "/": root ORDERS gives "/ORDERS/", and its child
		// OPEN gives "/ORDERS/OPEN/". Because of the trailing slash, "/A/B/" is not a prefix of a
		// sibling "/A/BC/".
		m_strHierarchy = (in_oParent == null ? "/" : in_oParent.getHierarchy()) + in_strHierarchyName + "/";
		m_oFlexTable = in_oFlexTable;
		m_lstLocalColumns = in_lstLocalColumns;
		// The parent's columns are copied once, before the local ones. Columns added to the
		// parent's list later do not show up here.
		if (in_oParent != null)
			m_lstColumns.addAll(in_oParent.getColumns());
		m_lstColumns.addAll(in_lstLocalColumns);
	}

	public long getId()
	{
		return m_lId;
	}

	public String getName()
	{
		return m_strName;
	}

	public String getViewName()
	{
		// Id 42 gives "BEAM_VIEW_42".
		return c_strViewNamePrefix + m_lId;
	}

	public DataObject getParent()
	{
		return m_oParent;
	}

	public String getHierarchy()
	{
		return m_strHierarchy;
	}

	public FlexTable getFlexTable()
	{
		return m_oFlexTable;
	}

	public String getFlexTableName()
	{
		return m_oFlexTable.getName();
	}

	public List<Column> getSystemColumns()
	{
		return c_lstSystemColumns;
	}

	public List<Column> getLocalColumns()
	{
		return m_lstLocalColumns;
	}

	/** The inherited and local columns, without the system columns. */
	public List<Column> getColumns()
	{
		return m_lstColumns;
	}

	/** The column (system column included) of that name, or null. */
	public Column getColumn(String in_strName)
	{
		// The match ignores case. System columns win, then the first matching inherited or local
		// column.
		for (Column oColumn : c_lstSystemColumns)
			if (oColumn.getName().equalsIgnoreCase(in_strName))
				return oColumn;
		for (Column oColumn : m_lstColumns)
			if (oColumn.getName().equalsIgnoreCase(in_strName))
				return oColumn;
		return null;
	}

	public Column[] getPrimaryKeys()
	{
		// A new array on each call, so a caller may change it.
		return new Column[] {c_oIdColumn};
	}

	/** Maps column names to the flex table columns an index on them must name. */
	public String[] validateIndexColumns(String[] in_strColumnNames) throws BeamException
	{
		// The result keeps the order of the input. One unknown name throws, and nothing is
		// returned.
		String[] strFlexColumnNames = new String[in_strColumnNames.length];
		for (int i = 0; i < in_strColumnNames.length; i++)
		{
			Column oColumn = getColumn(in_strColumnNames[i]);
			if (oColumn == null)
				throw new BeamException("DataObjectColumnNotFound", new Serializable[] {in_strColumnNames[i], m_strName});
			// A system column yields its own name (BEAM_ID), a flex column prefix + index
			// (STRING3).
			strFlexColumnNames[i] = oColumn.getFlexColumnName();
		}
		return strFlexColumnNames;
	}

	public static Column getIdColumn()
	{
		return c_oIdColumn;
	}

	public static Column getHierarchyColumn()
	{
		return c_oHierarchyColumn;
	}

	public static Column getCreatedColumn()
	{
		return c_oCreatedColumn;
	}

	public static Column getModifiedColumn()
	{
		return c_oModifiedColumn;
	}
}

package oracle.beam.config.model.dataobject;

import oracle.beam.config.model.BeamObjectList;

/**
 * A data object definition: a named table of business data with its columns.
 */
public abstract class BeamDataObject implements BeamObjectList.INamed
{
	/** A column of a data object. */
	public interface IColumn extends BeamObjectList.INamed
	{
		BeamDataObject getDataObject();

		/** The SQL-safe column name. */
		String getCleanedName();

		DataType getDataType();
	}

	/** A stored column of a physical, derived or external data object. */
	public static class Column implements IColumn
	{
		/**
		 * The owning data object. getUniqueColumnIdentifier matches physical columns by this
		 * object's name.
		 */
		private final BeamDataObject m_oDataObject;
		private final String m_strName;
		private final DataType m_eDataType;

		public Column(BeamDataObject in_oDataObject, String in_strName, DataType in_eDataType)
		{
			m_oDataObject = in_oDataObject;
			m_strName = in_strName;
			m_eDataType = in_eDataType;
		}

		public BeamDataObject getDataObject()
		{
			return m_oDataObject;
		}

		public String getName()
		{
			return m_strName;
		}

		public String getCleanedName()
		{
			// Computed on each call, so it always follows the name.
			return cleanName(m_strName);
		}

		public DataType getDataType()
		{
			return m_eDataType;
		}
	}

	private final String m_strName;
	private final String m_strAlias;
	private final String m_strOwner;
	/**
	 * Protected so subclasses add to it. LogicalDataObject adds its logical columns here as well.
	 */
	protected final BeamObjectList<IColumn> m_lstColumns = new BeamObjectList<IColumn>();

	protected BeamDataObject(String in_strName, String in_strAlias, String in_strOwner)
	{
		m_strName = in_strName;
		m_strAlias = in_strAlias;
		m_strOwner = in_strOwner;
	}

	/** The name with every character that is not a letter, digit or underscore replaced by an underscore. */
	public static String cleanName(String in_strName)
	{
		// Distinct names can clean alike: "Order Id" and "Order-Id" both give "Order_Id". Letters
		// outside A-Z also become underscores.
		return in_strName.replaceAll("[^A-Za-z0-9_]", "_");
	}

	public String getName()
	{
		return m_strName;
	}

	/** The SQL-safe data object name. */
	public String getCleanedName()
	{
		return cleanName(m_strName);
	}

	/** The synonym name, or null. */
	public String getAlias()
	{
		return m_strAlias;
	}

	/** The user who owns the data object, or null. */
	public String getOwner()
	{
		return m_strOwner;
	}

	public BeamObjectList<IColumn> getColumns()
	{
		return m_lstColumns;
	}
}

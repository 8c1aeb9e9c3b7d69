package oracle.beam.config.model.dataobject;

import java.util.HashMap;
import java.util.Map;

import oracle.beam.config.model.BeamObjectList;

/**
 * A data object over a table of an external database (reached through a JNDI data source). A fact external
 * data object is queried in place; a dimension one is copied into the internal data object getDimDOName(), which the
 * definitions define as a data object of its own with the same column names. insertDatSet copies the rows into the
 * stored form with a column named BEAM_ID as their key (the flex table's primary key; populateExternalDimDO skips it).
 */
public class ExternalDataObject extends PhysicalDataObject
{
	private final String m_strJndiName;
	private final String m_strSchema;
	private final String m_strPhysicalName;
	private final String m_strDimDOName;
	private final boolean m_bFactDO;
	/**
	 * Keyed by cleaned column name, so getExternalColumnName expects the cleaned name.
	 */
	private final Map<String, String> m_mapExternalColumnNames = new HashMap<String, String>();

	public ExternalDataObject(String in_strName, String in_strAlias, String in_strOwner, String in_strJndiName,
		String in_strSchema, String in_strPhysicalName, String in_strDimDOName, boolean in_bFactDO)
	{
		super(in_strName, in_strAlias, in_strOwner);
		m_strJndiName = in_strJndiName;
		m_strSchema = in_strSchema;
		m_strPhysicalName = in_strPhysicalName;
		m_strDimDOName = in_strDimDOName;
		m_bFactDO = in_bFactDO;
	}

	/** Adds a column whose name in the external table is in_strExternalName (null: the same name). */
	public Column addColumn(String in_strName, DataType in_eDataType, String in_strExternalName)
	{
		Column oColumn = addColumn(in_strName, in_eDataType);
		if (in_strExternalName != null)
			m_mapExternalColumnNames.put(oColumn.getCleanedName(), in_strExternalName);
		return oColumn;
	}

	/** The external table's name for the column whose cleaned name is given. */
	public String getExternalColumnName(String in_strInternalColumnName)
	{
		String strName = m_mapExternalColumnNames.get(in_strInternalColumnName);
		// Without a mapping, the name given is the external name, so the external column must
		// carry the cleaned name.
		return strName != null ? strName : in_strInternalColumnName;
	}

	/**
	 * Returns the same list as getColumns, not a copy.
	 */
	public BeamObjectList<IColumn> getAllColumns()
	{
		return getColumns();
	}

	public String getJndiName()
	{
		return m_strJndiName;
	}

	/** The schema of the external table, or null. */
	public String getSchema()
	{
		return m_strSchema;
	}

	/** The name of the external table. */
	public String getPhysicalName()
	{
		return m_strPhysicalName;
	}

	/** The internal data object that holds the rows of a dimension external data object. */
	public String getDimDOName()
	{
		return m_strDimDOName;
	}

	/**
	 * False unless the definition says fact="true"; false means a dimension copied into
	 * getDimDOName().
	 */
	public boolean isFactDO()
	{
		return m_bFactDO;
	}
}

package oracle.beam.config.model.dataobject;

/**
 * A data object stored in a flex table of the storage database.
 */
public class PhysicalDataObject extends BeamDataObject
{
	public PhysicalDataObject(String in_strName, String in_strAlias, String in_strOwner)
	{
		super(in_strName, in_strAlias, in_strOwner);
	}

	/**
	 * Appends a column owned by this object; nothing here checks for an existing column of the
	 * same name.
	 */
	public Column addColumn(String in_strName, DataType in_eDataType)
	{
		Column oColumn = new Column(this, in_strName, in_eDataType);
		m_lstColumns.add(oColumn);
		return oColumn;
	}
}

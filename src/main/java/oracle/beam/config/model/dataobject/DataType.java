package oracle.beam.config.model.dataobject;

/**
 * The data type of a data object column; adcDataType() is its flex table type name.
 */
public enum DataType
{
	/**
	 * The definitions give these constant names to DataType.valueOf, so a column type must match
	 * one exactly, in upper case.
	 */
	INT("LONG"),
	FLOAT("FLOAT"),
	DECIMAL("DECIMAL"),
	DATETIME("DATE"),
	VARCHAR("STRING");

	private final String m_strAdcDataType;

	private DataType(String in_strAdcDataType)
	{
		m_strAdcDataType = in_strAdcDataType;
	}

	/** The flex type key of StorageEngine.convertFlexToSQLTypeString. */
	public String adcDataType()
	{
		return m_strAdcDataType;
	}
}

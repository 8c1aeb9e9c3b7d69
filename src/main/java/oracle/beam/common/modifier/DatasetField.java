package oracle.beam.common.modifier;

import java.io.Serializable;

import oracle.beam.common.expressions.DataTypes;

/**
 * A field of the queried dataset (a column of the data object), with its type.
 */
public class DatasetField implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null means the type is not declared.
	 */
	private final DataTypes m_eDataType;

	public DatasetField(DataTypes in_eDataType)
	{
		m_eDataType = in_eDataType;
	}

	/** The type of the field; null if the modifier does not declare it. */
	public DataTypes getDataType()
	{
		return m_eDataType;
	}
}

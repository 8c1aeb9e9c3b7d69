package oracle.beam.config.model.parameter;

import java.io.Serializable;

import oracle.beam.common.expressions.DataTypes;

/**
 * A report parameter of a modifier: its name, data type and value. The value is one value, a List of values,
 * or a SpecialValue (ALL, NULL, BLANK), also inside the List.
 */
public class Parameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The data type of a parameter, as the expressions know it. */
	public enum DataType
	{
		STRING, INTEGER, ITERID, DECIMAL, FLOAT, DATETIME, TIMESTAMP, BOOLEAN;

		public DataTypes toDataTypes()
		{
			// Looks up the constant of the same name, so each constant here must exist in
			// DataTypes under that exact name, or valueOf throws IllegalArgumentException.
			return DataTypes.valueOf(name());
		}
	}

	private final String m_strName;
	private final DataType m_eDataType;
	private final Object m_oValue;

	public Parameter(String in_strName, DataType in_eDataType, Object in_oValue)
	{
		m_strName = in_strName;
		m_eDataType = in_eDataType;
		m_oValue = in_oValue;
	}

	public String getName()
	{
		return m_strName;
	}

	public DataType getDataType()
	{
		return m_eDataType;
	}

	public Object getValue()
	{
		return m_oValue;
	}
}

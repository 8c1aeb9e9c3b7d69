package oracle.beam.common.model.dataobject;

import java.math.BigDecimal;
import java.util.Date;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.model.flextable.FlexTable;
import oracle.beam.common.model.operations.DateColumn;
import oracle.beam.common.model.operations.DecimalColumn;
import oracle.beam.common.model.operations.FloatColumn;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;

/**
 * A column of an internal data object: the name its view shows, and the flex column that holds it
 * (flex type prefix STRING, LONGSTRING, LONG, FLOAT, DECIMAL or DATE, and the index among that type's columns;
 * index 0 marks a system column, stored under its own name).
 */
public class Column
{
	private final String m_strName;
	private final String m_strFlexColumnPrefix;
	private final int m_iFlexColumnIndex;
	private final boolean m_bUnique;
	private final Object m_oDefaultValue;

	public Column(String in_strName, String in_strFlexColumnPrefix, int in_iFlexColumnIndex, boolean in_bUnique, Object in_oDefaultValue)
	{
		m_strName = in_strName;
		m_strFlexColumnPrefix = in_strFlexColumnPrefix;
		m_iFlexColumnIndex = in_iFlexColumnIndex;
		m_bUnique = in_bUnique;
		m_oDefaultValue = in_oDefaultValue;
	}

	public String getName()
	{
		return m_strName;
	}

	public String getFlexColumnPrefix()
	{
		return m_strFlexColumnPrefix;
	}

	public int getFlexColumnIndex()
	{
		return m_iFlexColumnIndex;
	}

	public String getFlexColumnName()
	{
		return FlexTable.getFlexColumnName(this);
	}

	public int getFlexColumnCount(FlexTable in_oFlexTable)
	{
		return in_oFlexTable.getFlexColumnCount(m_strFlexColumnPrefix);
	}

	public boolean isUnique()
	{
		return m_bUnique;
	}

	public Object getDefaultValue()
	{
		return m_oDefaultValue;
	}

	/** Wraps a value (may be null) in the operation column of this column's flex type. */
	public oracle.beam.common.model.operations.Column getOperationColumnFromType(Object in_oValue) throws BeamException
	{
		// A null prefix makes this String switch throw NullPointerException; a prefix outside the
		// six flex types ends in the BeamException below.
		switch (m_strFlexColumnPrefix)
		{
			case "STRING":
			case "LONGSTRING":
				// Null stays null; any other value is stored as its toString(), so a number or
				// date becomes text.
				return new StringColumn(m_strName, in_oValue == null ? null : in_oValue.toString());
			case "LONG":
				// IntegerColumn binds longValue(), so a fraction is cut off: "12.9" is stored as
				// 12.
				return new IntegerColumn(m_strName, toNumber(in_oValue));
			case "FLOAT":
				return new FloatColumn(m_strName, toNumber(in_oValue));
			case "DECIMAL":
				return new DecimalColumn(m_strName, toNumber(in_oValue));
			case "DATE":
				// A value that is neither null nor a Date throws ClassCastException here.
				return new DateColumn(m_strName, (Date)in_oValue);
			default:
				throw new BeamException("UnsupportedJavaType", m_strFlexColumnPrefix);
		}
	}

	/**
	 * Numbers pass through unchanged. Any other value is parsed from its trimmed text, so " 12.5 "
	 * gives BigDecimal 12.5. Non-numeric text throws NumberFormatException.
	 */
	private static Number toNumber(Object in_oValue)
	{
		return in_oValue == null || in_oValue instanceof Number ? (Number)in_oValue : new BigDecimal(in_oValue.toString().trim());
	}
}

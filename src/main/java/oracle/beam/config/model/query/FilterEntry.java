package oracle.beam.config.model.query;

import java.util.ArrayList;
import java.util.List;

import oracle.beam.common.expressions.ComparisonExpression;
import oracle.beam.common.expressions.ComparisonOperator;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.DBNull;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FieldID;
import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.config.model.dataobject.BeamDataObject.IColumn;

/**
 * One comparison of a filter: column, operator, value. The value is a constant, a list of constants (IN lists),
 * a column (IColumn, or a FieldID once qualified) or null. An entry without a column compares the constant 1
 * with its value.
 */
public class FilterEntry implements Cloneable
{
	private String m_strColumn;
	private final ComparisonOperator m_eOperator;
	private Object m_oValue;

	public FilterEntry(String in_strColumn, ComparisonOperator in_eOperator, Object in_oValue)
	{
		m_strColumn = in_strColumn;
		m_eOperator = in_eOperator;
		m_oValue = in_oValue;
	}

	public String getColumn()
	{
		return m_strColumn;
	}

	public void setColumn(String in_strColumn)
	{
		m_strColumn = in_strColumn;
	}

	public Object getValue()
	{
		return m_oValue;
	}

	public void setValue(Object in_oValue)
	{
		m_oValue = in_oValue;
	}

	@Override
	public Object clone()
	{
		try
		{
			FilterEntry oCopy = (FilterEntry)super.clone();
			// Only the list itself is copied; its elements, like any other value, are shared with
			// the original entry.
			if (m_oValue instanceof List)
				oCopy.m_oValue = new ArrayList<Object>((List<?>)m_oValue);
			return oCopy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public FilterExpression getExpression()
	{
		Expression oColumn = m_strColumn != null ? new FieldID(m_strColumn) : new ConstantExpression(Integer.valueOf(1));
		// An IColumn becomes a field reference by its name, so two columns are compared; null
		// becomes DBNull.value; lists and other constants go in unchanged.
		Expression oValue;
		if (m_oValue instanceof IColumn)
			oValue = new FieldID(((IColumn)m_oValue).getName());
		else if (m_oValue instanceof Expression)
			oValue = (Expression)m_oValue;
		else
			oValue = new ConstantExpression(m_oValue != null ? m_oValue : DBNull.value);
		return new ComparisonExpression(oColumn, m_eOperator, oValue);
	}
}

package oracle.beam.common.expressions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A constant: a Number, String, DateTime, Date, Boolean, List (IN lists, parameter values), SpecialValue, DBNull,
 * or another ConstantExpression. A constant bound to a modifier parameter keeps the parameter's name.
 */
public class ConstantExpression extends Expression
{
	private static final long serialVersionUID = 1L;

	private Object m_oConstant;
	private String m_strParameterName;

	public ConstantExpression(Object in_oConstant)
	{
		m_oConstant = in_oConstant;
	}

	public ConstantExpression(Object in_oConstant, String in_strParameterName)
	{
		m_oConstant = in_oConstant;
		m_strParameterName = in_strParameterName;
	}

	public Object getConstant()
	{
		return m_oConstant;
	}

	public void setConstant(Object in_oConstant)
	{
		m_oConstant = in_oConstant;
	}

	/** Name of the modifier parameter that supplies the value, or null. */
	public String getParameterName()
	{
		return m_strParameterName;
	}

	@Override
	public Class getResultType()
	{
		// Lists and DBNull carry no single value type, so the type is left unknown.
		if (m_oConstant == null || m_oConstant instanceof DBNull || m_oConstant instanceof List)
			return null;
		if (m_oConstant instanceof Expression)
			return ((Expression)m_oConstant).getResultType();
		// Any Date, including a java.sql subclass, reports DateTime, so MathExpression treats it
		// as a date-time.
		if (m_oConstant instanceof Date)
			return DateTime.class;
		// Enum constants report no type.
		if (m_oConstant instanceof Enum)
			return null;
		return m_oConstant.getClass();
	}

	@Override
	protected Expression[] getChildren()
	{
		// Only an Expression value counts as a child. Field references inside a List are neither
		// collected nor replaced.
		return m_oConstant instanceof Expression ? new Expression[] {(Expression)m_oConstant} : new Expression[0];
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		m_oConstant = in_oExpression;
	}

	@Override
	protected void detach()
	{
		// The clone gets its own list or Date, so edits to the clone's value leave the original
		// alone; the list elements themselves stay shared.
		if (m_oConstant instanceof List)
			m_oConstant = new ArrayList<Object>((List<?>)m_oConstant);
		else if (m_oConstant instanceof Date)
			m_oConstant = ((Date)m_oConstant).clone();
	}

	@Override
	public String toString()
	{
		return String.valueOf(m_oConstant);
	}
}

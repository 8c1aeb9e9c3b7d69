/*
 * Applies a named function to an argument array that is also its child list, so replace and clone
 * edit the arguments in place. The result type comes either from a fixed table per function or
 * from the arguments.
 */
package oracle.beam.common.expressions;

/**
 * FUNCTION(arguments) of a calculated field, e.g. UPPER(field), DATEADD(date, years, ...), NOW().
 */
public class FunctionExpression extends Expression
{
	private static final long serialVersionUID = 1L;

	private CalculatedFieldFunction m_eFunction;
	private Expression[] m_aArguments;

	public FunctionExpression(CalculatedFieldFunction in_eFunction, Expression[] in_aArguments)
	{
		m_eFunction = in_eFunction;
		// A null argument array becomes empty, so getChildren, clone and toString never see null.
		m_aArguments = in_aArguments == null ? new Expression[0] : in_aArguments;
	}

	public CalculatedFieldFunction getFunction()
	{
		return m_eFunction;
	}

	public Expression[] getArguments()
	{
		return m_aArguments;
	}

	@Override
	public Class getResultType()
	{
		switch (m_eFunction)
		{
			case NOW:
			case ACTIVENOW:
			case DATEADD:
				return DateTime.class;
			case CONCAT:
			case LOWER:
			case UPPER:
			case SUBSTRING:
			case TRIMSTART:
			case TRIMEND:
			case REPLACE:
			case REPEAT:
			case DAYNAME:
			case MONTHNAME:
			case DATE_FORMAT:
				return String.class;
			case LENGTH:
			case YEAR:
			case QUARTER:
			case MONTH:
			case WEEK:
			case DAYOFMONTH:
			case DAYOFWEEK:
			case DAYOFYEAR:
			case HOUR:
			case MINUTE:
			case SECOND:
			case RANK:
			case DENSE_RANK:
			case DATEDIFF:
				return Integer.class;
			case LOG10:
			case POWER:
			case STDDEVSFROMMEAN:
			case VARIANCESFROMMEAN:
				return Double.class;
			case IF:
				// IF skips its first argument, the condition, and takes the type of the first
				// typed argument after it. For example, IF(cond, field, 'x') gives String because
				// the field's type is null.
				return firstKnownType(1);
			default:
				// CEILING, FLOOR, ROUND, IFNULL, AGO: the type of their first argument
				return firstKnownType(0);
		}
	}

	private Class firstKnownType(int in_iFrom)
	{
		for (int i = in_iFrom; i < m_aArguments.length; i++)
		{
			if (m_aArguments[i] != null && m_aArguments[i].getResultType() != null)
				return m_aArguments[i].getResultType();
		}
		return null;
	}

	@Override
	protected Expression[] getChildren()
	{
		return m_aArguments;
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		m_aArguments[in_iIndex] = in_oExpression;
	}

	@Override
	protected void detach()
	{
		// The array is copied before clone replaces the children; otherwise the copy's setChild
		// would overwrite the original's arguments.
		m_aArguments = m_aArguments.clone();
	}

	@Override
	public String toString()
	{
		return m_eFunction + "(" + join(m_aArguments) + ")";
	}
}

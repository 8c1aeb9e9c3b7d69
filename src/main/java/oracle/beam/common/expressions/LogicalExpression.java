/*
 * Joins two conditions with AND or OR as a node with two children, left then right, so tree walks,
 * replace and clone visit both sides.
 */
package oracle.beam.common.expressions;

/**
 * left AND right, left OR right.
 */
public class LogicalExpression extends FilterExpression
{
	private static final long serialVersionUID = 1L;

	private FilterExpression m_oLeft;
	private LogicalOperator m_eOperator;
	private FilterExpression m_oRight;

	public LogicalExpression(FilterExpression in_oLeft, LogicalOperator in_eOperator, FilterExpression in_oRight)
	{
		m_oLeft = in_oLeft;
		m_eOperator = in_eOperator;
		m_oRight = in_oRight;
	}

	public FilterExpression getLeftExpression()
	{
		return m_oLeft;
	}

	public FilterExpression getRightExpression()
	{
		return m_oRight;
	}

	public LogicalOperator getOperator()
	{
		return m_eOperator;
	}

	@Override
	protected Expression[] getChildren()
	{
		return new Expression[] {m_oLeft, m_oRight};
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		// Because of the cast, passing an expression that is not a condition throws
		// ClassCastException. Clone passes copies of the existing conditions, so it always fits.
		if (in_iIndex == 0)
			m_oLeft = (FilterExpression)in_oExpression;
		else
			m_oRight = (FilterExpression)in_oExpression;
	}

	@Override
	public String toString()
	{
		return "(" + m_oLeft + " " + m_eOperator + " " + m_oRight + ")";
	}
}

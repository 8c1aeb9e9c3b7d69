/*
 * Negates one condition, held as the node's single child so that tree walks, replace and clone
 * reach it.
 */
package oracle.beam.common.expressions;

/**
 * NOT condition.
 */
public class UnaryExpression extends FilterExpression
{
	private static final long serialVersionUID = 1L;

	private UnaryOperator m_eOperator;
	private FilterExpression m_oOperand;

	public UnaryExpression(UnaryOperator in_eOperator, FilterExpression in_oOperand)
	{
		m_eOperator = in_eOperator;
		m_oOperand = in_oOperand;
	}

	public UnaryOperator getOperator()
	{
		return m_eOperator;
	}

	public FilterExpression getOperand()
	{
		return m_oOperand;
	}

	@Override
	protected Expression[] getChildren()
	{
		return new Expression[] {m_oOperand};
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		// The index is ignored since there is only one slot, and the cast rejects any expression
		// that is not a condition.
		m_oOperand = (FilterExpression)in_oExpression;
	}

	@Override
	public String toString()
	{
		return m_eOperator + " (" + m_oOperand + ")";
	}
}

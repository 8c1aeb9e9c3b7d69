/*
 * Holds a condition with two children, column then value, both visible to the generic tree walks.
 * Its result type is Boolean, inherited from FilterExpression.
 */
package oracle.beam.common.expressions;

/**
 * column OPERATOR value, e.g. a field compared with a constant, an IN list or NULL.
 */
public class ComparisonExpression extends FilterExpression
{
	private static final long serialVersionUID = 1L;

	private Expression m_oColumn;
	private ComparisonOperator m_eOperator;
	private Expression m_oValue;

	public ComparisonExpression(Expression in_oColumn, ComparisonOperator in_eOperator, Expression in_oValue)
	{
		m_oColumn = in_oColumn;
		m_eOperator = in_eOperator;
		m_oValue = in_oValue;
	}

	/** As above; in_bDatetimeWithLike marks a field column as a date-time matched with LIKE. */
	public ComparisonExpression(Expression in_oColumn, ComparisonOperator in_eOperator, Expression in_oValue, boolean in_bDatetimeWithLike)
	{
		this(in_oColumn, in_eOperator, in_oValue);
		// The flag is stored on the FieldID object itself, so any other expression holding that
		// same instance sees it too. A column that is not a field ignores the flag.
		if (in_bDatetimeWithLike && in_oColumn instanceof FieldID)
			((FieldID)in_oColumn).setDatetimeWithLike(true);
	}

	public ComparisonOperator getOperator()
	{
		return m_eOperator;
	}

	public Expression getColumn()
	{
		return m_oColumn;
	}

	public Expression getExpressionColumn()
	{
		return m_oColumn;
	}

	public Expression getExpressionValue()
	{
		return m_oValue;
	}

	@Override
	protected Expression[] getChildren()
	{
		return new Expression[] {m_oColumn, m_oValue};
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		// Index 0 is the column and any other index sets the value, matching the order getChildren
		// returns.
		if (in_iIndex == 0)
			m_oColumn = in_oExpression;
		else
			m_oValue = in_oExpression;
	}

	@Override
	public String toString()
	{
		return "(" + m_oColumn + " " + m_eOperator + " " + m_oValue + ")";
	}
}

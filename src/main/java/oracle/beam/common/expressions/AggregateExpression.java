/*
 * Wraps one operand expression in an aggregate operation. The operand is the node's single child,
 * so the generic tree walks, replace and clone reach it through getChildren and setChild.
 */
package oracle.beam.common.expressions;

/**
 * OPERATION(operand), e.g. SUM(field), with the alias of the result column (may be null).
 */
public class AggregateExpression extends Expression
{
	private static final long serialVersionUID = 1L;

	private Expression m_oOperand;
	private AggregateOperations m_eOperation;
	private String m_strAlias;

	public AggregateExpression(Expression in_oOperand, AggregateOperations in_eOperation, String in_strAlias)
	{
		m_oOperand = in_oOperand;
		m_eOperation = in_eOperation;
		m_strAlias = in_strAlias;
	}

	/** The aggregate of the field named in_strFieldName. */
	public AggregateExpression(String in_strFieldName, AggregateOperations in_eOperation, String in_strAlias)
	{
		this(new FieldID(in_strFieldName), in_eOperation, in_strAlias);
	}

	public AggregateOperations getOperation()
	{
		return m_eOperation;
	}

	public Expression getOperandExpression()
	{
		return m_oOperand;
	}

	public void setOperandExpression(Expression in_oOperand)
	{
		m_oOperand = in_oOperand;
	}

	public String getAlias()
	{
		return m_strAlias;
	}

	@Override
	public Class getResultType()
	{
		// COUNT kinds yield Long and the statistical or ratio kinds yield Double, whatever the
		// operand is. The rest keep the operand's type, e.g. SUM over an Integer-typed
		// MathExpression gives Integer, while MAX of a bare field gives null because a FieldID has
		// no known type.
		switch (m_eOperation)
		{
			case COUNT:
			case COUNTDISTINCT:
				return Long.class;
			case AVG:
			case STDDEV:
			case VARIANCE:
			case PERCENTOFTOTAL:
			case QUOTA:
				return Double.class;
			default:
				return m_oOperand == null ? null : m_oOperand.getResultType();
		}
	}

	@Override
	protected Expression[] getChildren()
	{
		return new Expression[] {m_oOperand};
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		// The index is ignored because there is only one child slot.
		m_oOperand = in_oExpression;
	}

	@Override
	public String toString()
	{
		return m_eOperation + "(" + m_oOperand + ")";
	}
}

/*
 * Models binary arithmetic and works out the result type from the operands' types alone, without
 * evaluating anything. Both operands are children, left first.
 */
package oracle.beam.common.expressions;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * left OPERATOR right with + - * / and modulo; + of a string concatenates.
 */
public class MathExpression extends Expression
{
	private static final long serialVersionUID = 1L;

	private Expression m_oLeft;
	private Operator m_eOperation;
	private Expression m_oRight;

	public MathExpression(Expression in_oLeft, Operator in_eOperation, Expression in_oRight)
	{
		m_oLeft = in_oLeft;
		m_eOperation = in_eOperation;
		m_oRight = in_oRight;
	}

	public Expression getLeftOperand()
	{
		return m_oLeft;
	}

	public Expression getRightOperand()
	{
		return m_oRight;
	}

	public Operator getOperation()
	{
		return m_eOperation;
	}

	/**
	 * String for a concatenation, Double (seconds) for the difference of two date-times, DateTime for a
	 * date-time plus/minus a number, else the wider numeric type; null when an operand's type is unknown.
	 */
	@Override
	public Class getResultType()
	{
		Class oLeft = m_oLeft == null ? null : m_oLeft.getResultType();
		Class oRight = m_oRight == null ? null : m_oRight.getResultType();
		// Concatenation is tested before the null check, so + with one String side yields String
		// even when the other side's type is unknown, e.g. field + 'kg'.
		if (m_eOperation == Operator.ADD && (oLeft == String.class || oRight == String.class))
			return String.class;
		if (oLeft == null || oRight == null)
			return null;
		// Any mix with only one DateTime side gives DateTime, e.g. a date-time plus 7.
		if (oLeft == DateTime.class && oRight == DateTime.class)
			return Double.class;
		if (oLeft == DateTime.class || oRight == DateTime.class)
			return DateTime.class;
		// A non-numeric type such as Boolean leaves the result type unknown.
		if (!Number.class.isAssignableFrom(oLeft) || !Number.class.isAssignableFrom(oRight))
			return null;
		if (isOneOf(Double.class, Float.class, oLeft, oRight))
			return Double.class;
		if (isOneOf(BigDecimal.class, BigInteger.class, oLeft, oRight))
			return BigDecimal.class;
		// Division of two whole-number kinds widens to Double, e.g. Integer / Integer gives
		// Double, while Integer * Long gives Long.
		if (m_eOperation == Operator.DIV)
			return Double.class;
		return isOneOf(Long.class, Long.class, oLeft, oRight) ? Long.class : Integer.class;
	}

	private static boolean isOneOf(Class in_oA, Class in_oB, Class in_oLeft, Class in_oRight)
	{
		// Passing the same class twice, as is done for Long, tests for a single type.
		return in_oLeft == in_oA || in_oLeft == in_oB || in_oRight == in_oA || in_oRight == in_oB;
	}

	@Override
	protected Expression[] getChildren()
	{
		return new Expression[] {m_oLeft, m_oRight};
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		if (in_iIndex == 0)
			m_oLeft = in_oExpression;
		else
			m_oRight = in_oExpression;
	}

	@Override
	public String toString()
	{
		return "(" + m_oLeft + " " + m_eOperation + " " + m_oRight + ")";
	}
}

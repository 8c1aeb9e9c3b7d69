package oracle.beam.common.expressions;

/** Operators of a UnaryExpression; the name is the SQL word. */
public enum UnaryOperator
{
	/**
	 * UnaryExpression.toString() prints this name before the parenthesised operand.
	 */
	NOT
}

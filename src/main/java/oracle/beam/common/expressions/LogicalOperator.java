package oracle.beam.common.expressions;

/** Operators of a LogicalExpression; the name is the SQL word. */
public enum LogicalOperator
{
	/**
	 * LogicalExpression.toString() prints these names between the operands.
	 */
	AND, OR
}

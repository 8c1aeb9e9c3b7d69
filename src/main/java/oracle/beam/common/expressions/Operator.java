package oracle.beam.common.expressions;

/** Operators of a MathExpression: + - * / and modulo. */
public enum Operator
{
	/**
	 * MathExpression.toString() prints these names, not the symbols + - * /.
	 */
	ADD, SUB, MUL, DIV, MOD
}

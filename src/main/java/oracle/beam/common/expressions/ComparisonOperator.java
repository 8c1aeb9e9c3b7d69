package oracle.beam.common.expressions;

/** Operators of a ComparisonExpression; INLIST/NILIST compare with a list (IN / NOT IN). */
public enum ComparisonOperator
{
	/**
	 * ComparisonExpression.toString() prints these names, not SQL symbols.
	 */
	EQ, NE, GT, GE, LT, LE, LIKE, NOTLIKE, NULL, NOTNULL, INLIST, NILIST
}

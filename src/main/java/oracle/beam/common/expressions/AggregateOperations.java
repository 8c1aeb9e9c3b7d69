package oracle.beam.common.expressions;

/**
 * Aggregate operations; the name is the SQL aggregate function where one exists (the query builders render
 * COUNTDISTINCT, PERCENTOFTOTAL, RANGE, QUOTA, FirstInGroup and LastInGroup themselves).
 */
public enum AggregateOperations
{
	/**
	 * toString() prints these names as written, so FirstInGroup and LastInGroup keep their mixed
	 * case.
	 */
	SUM, AVG, COUNT, COUNTDISTINCT, MAX, MIN, MEDIAN, VARIANCE, STDDEV, PERCENTOFTOTAL, RANGE, QUOTA, FirstInGroup, LastInGroup
}

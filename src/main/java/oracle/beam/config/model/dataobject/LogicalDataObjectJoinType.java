package oracle.beam.config.model.dataobject;

/**
 * How a logical data object joins a dimension data object to its fact data object.
 */
public enum LogicalDataObjectJoinType
{
	/**
	 * An inner join keeps only the rows that match on both sides.
	 */
	InnerJoin,
	OuterLeftJoin
}

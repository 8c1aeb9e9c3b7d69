package oracle.beam.common.model.operations;

/**
 * The kind of change an operation makes to a data object's rows.
 */
public enum DataObjectOperationType
{
	/**
	 * INSERT is the only kind; DataObjectOperations holds insert operations only.
	 */
	INSERT
}

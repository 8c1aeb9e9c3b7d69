package oracle.beam.common.expressions;

/** The data types of fields and parameters. */
public enum DataTypes
{
	/**
	 * Convert names the failed type by name(), so renaming a constant changes the messages.
	 */
	STRING, INTEGER, FLOAT, DECIMAL, DATETIME, TIMESTAMP, BOOLEAN, ITERID
}

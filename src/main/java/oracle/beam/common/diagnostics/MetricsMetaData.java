package oracle.beam.common.diagnostics;

/**
 * The layers that record metrics and the columns of a metrics record.
 */
public class MetricsMetaData
{
	public enum LAYER
	{
		/**
		 * The name is part of the logger name, so renaming a constant changes which logger is
		 * used.
		 */
		COMMON_QUERY
	}

	public enum METRICSCOLUMN
	{
		PROJECT, QUERY_NAME, PAYLOAD, EXECUTION_TIME
	}
}

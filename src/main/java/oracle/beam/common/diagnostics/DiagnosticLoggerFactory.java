package oracle.beam.common.diagnostics;

/**
 * Hands out the diagnostic logger of a class and layer.
 */
public class DiagnosticLoggerFactory
{
	public static DiagnosticLogger getLog(Class<?> in_oClass, MetricsMetaData.LAYER in_eLayer)
	{
		// A new wrapper on every call; Logger.getLogger returns the same logger for the same name.
		return new DiagnosticLogger(in_oClass, in_eLayer);
	}
}

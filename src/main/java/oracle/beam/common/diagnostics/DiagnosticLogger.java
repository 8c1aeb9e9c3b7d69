package oracle.beam.common.diagnostics;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes metrics records of one layer to the logger "oracle.beam.diagnostics.<layer>" at level FINE.
 */
public class DiagnosticLogger
{
	private final Logger m_oLogger;

	DiagnosticLogger(Class<?> in_oClass, MetricsMetaData.LAYER in_eLayer)
	{
		// The class is not used: there is one logger per layer, shared by every class of that
		// layer.
		m_oLogger = Logger.getLogger("oracle.beam.diagnostics." + in_eLayer.name());
	}

	public boolean isLoggable()
	{
		// Check this before building a record, so no record is made when FINE is off.
		return m_oLogger.isLoggable(Level.FINE);
	}

	public void entering(MetricsMetaData.LAYER in_eLayer, String in_strAction, MetricsRecord in_oRecord)
	{
		// The record is also passed as the log parameter, so handlers get the object, not just the
		// text.
		m_oLogger.log(Level.FINE, in_eLayer + " " + in_strAction + " " + in_oRecord, in_oRecord);
	}
}

package oracle.beam.config.util;

import java.util.Map;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.config.common.ConfigSession;

/**
 * The opaque data sources that the definitions declare.
 */
public class DataSourceHelper
{
	/** Data source name to its JNDI names (the first is the one looked up). */
	public Map<String, String[]> listDataSources() throws BeamException
	{
		// Asks the current definitions on each call; nothing is cached here.
		return ConfigSession.getService().getDataSources();
	}
}

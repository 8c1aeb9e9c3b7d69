/*
 * Collects one value per metrics column in an EnumMap, so toString lists columns in enum order
 * whatever the order of addColumn calls, and adding a column again replaces its value.
 */
package oracle.beam.common.diagnostics;

import java.util.EnumMap;
import java.util.Map;

/**
 * One metrics record: a value per metrics column.
 */
public class MetricsRecord
{
	private final Map<MetricsMetaData.METRICSCOLUMN, Object> m_oColumns =
		new EnumMap<MetricsMetaData.METRICSCOLUMN, Object>(MetricsMetaData.METRICSCOLUMN.class);

	public void addColumn(MetricsMetaData.METRICSCOLUMN in_eColumn, Object in_oValue)
	{
		m_oColumns.put(in_eColumn, in_oValue);
	}

	public Map<MetricsMetaData.METRICSCOLUMN, Object> getColumns()
	{
		return m_oColumns;
	}

	@Override
	public String toString()
	{
		return m_oColumns.toString();
	}
}

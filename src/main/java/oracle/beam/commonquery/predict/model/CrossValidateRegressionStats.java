/*
 * Results of one regression model checked against several data objects, read by Jackson through
 * private fields with no setters. Each data object gets one Stats entry, and the three mean fields
 * sit beside that list at the top level.
 */
package oracle.beam.commonquery.predict.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/** The errors of a regression model on each of several data objects, and their means. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class CrossValidateRegressionStats
{
	private String modelName;
	private String modelVersion;
	/**
	 * Null when the JSON has no such list; entries keep the order of the JSON array.
	 */
	private List<Stats> dataObjectStats;
	private Double meanRootMeanSquaredError;
	private Double meanAbsoluteError;
	private Double meanRsquared;

	public String getModelName()
	{
		return modelName;
	}

	public String getModelVersion()
	{
		return modelVersion;
	}

	public List<Stats> getDataObjectStats()
	{
		return dataObjectStats;
	}

	public Double getMeanRootMeanSquaredError()
	{
		return meanRootMeanSquaredError;
	}

	public Double getMeanAbsoluteError()
	{
		return meanAbsoluteError;
	}

	public Double getMeanRsquared()
	{
		return meanRsquared;
	}

	/** The errors of the model on one data object. */
	@JsonAutoDetect(fieldVisibility = Visibility.ANY)
	public static class Stats
	{
		/**
		 * Each entry carries the same three error figures as the outer means, plus the name and
		 * row count of its own data object.
		 */
		private String dataObjectName;
		private Integer rows;
		private Double rootMeanSquaredError;
		private Double meanAbsoluteError;
		private Double rsquared;

		public String getDataObjectName()
		{
			return dataObjectName;
		}

		public Integer getRows()
		{
			return rows;
		}

		public Double getRootMeanSquaredError()
		{
			return rootMeanSquaredError;
		}

		public Double getMeanAbsoluteError()
		{
			return meanAbsoluteError;
		}

		public Double getRsquared()
		{
			return rsquared;
		}
}
}

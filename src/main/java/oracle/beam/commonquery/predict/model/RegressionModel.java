/*
 * The regression kind of Model, built by Jackson through its private fields; only the two chart
 * strings can be set after reading.
 */
package oracle.beam.commonquery.predict.model;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/** A least-squares linear model: coefficients by term (numeric columns, and column+level for the levels of text columns past the first), its fit, and the figures and charts of an evaluation. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class RegressionModel extends Model
{
	/**
	 * Keyed by term name, e.g. AGE for a numeric column, or CITYParis for a level of the text
	 * column CITY.
	 */
	private Map<String, Double> coefficients;
	private Map<String, Double> standardErrors;
	private Map<String, List<String>> levels;
	/**
	 * rsquared, adjustedRsquared, residualStandardError and degreesOfFreedom describe the fit,
	 * while testRows through testRsquared belong to an evaluation.
	 */
	private Double rsquared;
	private Double adjustedRsquared;
	private Double residualStandardError;
	private Integer degreesOfFreedom;
	/**
	 * Like any field here, these stay null when the JSON leaves them out.
	 */
	private Integer testRows;
	private Double rootMeanSquaredError;
	private Double meanAbsoluteError;
	private Double testRsquared;
	/**
	 * The two chart strings have setters, so they can be filled in or replaced after reading.
	 */
	private String residualVsFitted;
	private String coefficientChart;

	public Map<String, Double> getCoefficients()
	{
		return coefficients;
	}

	public Map<String, Double> getStandardErrors()
	{
		return standardErrors;
	}

	public Map<String, List<String>> getLevels()
	{
		return levels;
	}

	public Double getRsquared()
	{
		return rsquared;
	}

	public Double getAdjustedRsquared()
	{
		return adjustedRsquared;
	}

	public Double getResidualStandardError()
	{
		return residualStandardError;
	}

	public Integer getDegreesOfFreedom()
	{
		return degreesOfFreedom;
	}

	public Integer getTestRows()
	{
		return testRows;
	}

	public Double getRootMeanSquaredError()
	{
		return rootMeanSquaredError;
	}

	public Double getMeanAbsoluteError()
	{
		return meanAbsoluteError;
	}

	public Double getTestRsquared()
	{
		return testRsquared;
	}

	public String getResidualVsFitted()
	{
		return residualVsFitted;
	}

	public void setResidualVsFitted(String in_oResidualVsFitted)
	{
		residualVsFitted = in_oResidualVsFitted;
	}

	public String getCoefficientChart()
	{
		return coefficientChart;
	}

	public void setCoefficientChart(String in_oCoefficientChart)
	{
		coefficientChart = in_oCoefficientChart;
	}
}

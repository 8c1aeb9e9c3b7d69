package oracle.beam.commonquery.predict.model;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/** A naive Bayes classifier: rows per class, per class the mean and standard deviation of each numeric column and the counts of each value of the other columns; and the figures and charts of an evaluation (confusionCounts: actual class to predicted class to rows). */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ClassificationModel extends Model
{
	private Map<String, Integer> classCounts;
	/**
	 * Maps class to column to [mean, standard deviation], the two numbers of the normal curve per
	 * class.
	 */
	private Map<String, Map<String, List<Double>>> gaussians;
	/**
	 * Maps class to column to value to rows, for columns that are not numeric.
	 */
	private Map<String, Map<String, Map<String, Integer>>> valueCounts;
	private Integer testRows;
	private Double accuracy;
	/**
	 * The class counted as positive for precision, recall and specificity.
	 */
	private String trueCategory;
	/**
	 * Of the rows predicted as trueCategory, the share that truly are: 40 right of 50 gives 0.8.
	 */
	private Double precision;
	private Double recall;
	/**
	 * Of the rows not in trueCategory, the share predicted as not.
	 */
	private Double specificity;
	private Double auc;
	private Map<String, Map<String, Integer>> confusionCounts;
	/**
	 * The charts have setters; every other field comes only from the JSON.
	 */
	private String confusionMatrix;
	private String doubleDensityPlot;
	private String rocCurve;

	public Map<String, Integer> getClassCounts()
	{
		return classCounts;
	}

	public Map<String, Map<String, List<Double>>> getGaussians()
	{
		return gaussians;
	}

	public Map<String, Map<String, Map<String, Integer>>> getValueCounts()
	{
		return valueCounts;
	}

	public Integer getTestRows()
	{
		return testRows;
	}

	public Double getAccuracy()
	{
		return accuracy;
	}

	public String getTrueCategory()
	{
		return trueCategory;
	}

	public Double getPrecision()
	{
		return precision;
	}

	public Double getRecall()
	{
		return recall;
	}

	public Double getSpecificity()
	{
		return specificity;
	}

	public Double getAuc()
	{
		return auc;
	}

	public Map<String, Map<String, Integer>> getConfusionCounts()
	{
		return confusionCounts;
	}

	public String getConfusionMatrix()
	{
		return confusionMatrix;
	}

	public void setConfusionMatrix(String in_oConfusionMatrix)
	{
		confusionMatrix = in_oConfusionMatrix;
	}

	public String getDoubleDensityPlot()
	{
		return doubleDensityPlot;
	}

	public void setDoubleDensityPlot(String in_oDoubleDensityPlot)
	{
		doubleDensityPlot = in_oDoubleDensityPlot;
	}

	public String getRocCurve()
	{
		return rocCurve;
	}

	public void setRocCurve(String in_oRocCurve)
	{
		rocCurve = in_oRocCurve;
	}
}

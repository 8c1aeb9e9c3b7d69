/*
 * Figures of one association rules model, set by Jackson through its private fields. It has no
 * setters and no type property, so it is read straight as this class.
 */
package oracle.beam.commonquery.predict.model;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/** Figures of an association rules model; ruleLengths: items per rule to rules. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class AssociationRulesSummary
{
	private String modelName;
	private String modelVersion;
	private Integer numberOfTransactions;
	private Integer numberOfItems;
	private Integer numberOfRules;
	private Double minSupport;
	private Double minConfidence;
	private Double averageSupport;
	private Double averageConfidence;
	private Double averageLift;
	private Double maxLift;
	/**
	 * The keys are strings because JSON object keys always are; e.g. {"2": 14, "3": 5} means 14
	 * rules of two items and 5 rules of three.
	 */
	private Map<String, Integer> ruleLengths;

	public String getModelName()
	{
		return modelName;
	}

	public String getModelVersion()
	{
		return modelVersion;
	}

	public Integer getNumberOfTransactions()
	{
		return numberOfTransactions;
	}

	public Integer getNumberOfItems()
	{
		return numberOfItems;
	}

	public Integer getNumberOfRules()
	{
		return numberOfRules;
	}

	public Double getMinSupport()
	{
		return minSupport;
	}

	public Double getMinConfidence()
	{
		return minConfidence;
	}

	public Double getAverageSupport()
	{
		return averageSupport;
	}

	public Double getAverageConfidence()
	{
		return averageConfidence;
	}

	public Double getAverageLift()
	{
		return averageLift;
	}

	public Double getMaxLift()
	{
		return maxLift;
	}

	public Map<String, Integer> getRuleLengths()
	{
		return ruleLengths;
	}
}

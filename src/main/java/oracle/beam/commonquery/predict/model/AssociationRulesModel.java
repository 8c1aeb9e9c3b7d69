/*
 * Filled only by Jackson, which sets the private fields directly, so the class has getters and no
 * setters. The type mapping in Model picks this class when modelType is association, and the base
 * class holds the fields every model shares.
 */
package oracle.beam.commonquery.predict.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/** Association rules (one item as consequent) of the baskets of a data object, with support, confidence and lift. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class AssociationRulesModel extends Model
{
	/**
	 * These two have the same names as the ModelArguments columns that PRES_generateModel
	 * receives.
	 */
	private String caseIdColumn;
	private String itemIdColumn;
	private Double minSupport;
	private Double minConfidence;
	private Integer maxRuleLength;
	private Integer numberOfTransactions;
	private Integer numberOfItems;
	/**
	 * Stays null when the JSON has no rules property.
	 */
	private List<Rule> rules;

	public String getCaseIdColumn()
	{
		return caseIdColumn;
	}

	public String getItemIdColumn()
	{
		return itemIdColumn;
	}

	public Double getMinSupport()
	{
		return minSupport;
	}

	public Double getMinConfidence()
	{
		return minConfidence;
	}

	public Integer getMaxRuleLength()
	{
		return maxRuleLength;
	}

	public Integer getNumberOfTransactions()
	{
		return numberOfTransactions;
	}

	public Integer getNumberOfItems()
	{
		return numberOfItems;
	}

	public List<Rule> getRules()
	{
		return rules;
	}

	/** One rule: antecedent => consequent. */
	@JsonAutoDetect(fieldVisibility = Visibility.ANY)
	public static class Rule
	{
		/**
		 * Also read by field; the antecedent is a list of items, while the consequent is a single
		 * String.
		 */
		private List<String> antecedent;
		private String consequent;
		private Double support;
		private Double confidence;
		private Double lift;

		public List<String> getAntecedent()
		{
			return antecedent;
		}

		public String getConsequent()
		{
			return consequent;
		}

		public Double getSupport()
		{
			return support;
		}

		public Double getConfidence()
		{
			return confidence;
		}

		public Double getLift()
		{
			return lift;
		}
}
}

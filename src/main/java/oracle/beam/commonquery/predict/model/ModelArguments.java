package oracle.beam.commonquery.predict.model;

/** What to build a model from: the data object, the name and version to keep it under, the R-style formula (TARGET ~ A + B, or TARGET ~ .), the kind (regression, classification, association; by default regression for a numeric target, else classification), and for association rules the case and item columns and bounds. */
public class ModelArguments
{
	private String dataObjectName;
	private String modelName;
	private String modelVersion;
	/**
	 * In R style, TARGET ~ A + B uses columns A and B, while TARGET ~ . uses every other column.
	 */
	private String formula;
	/**
	 * Left null, it is not passed at all, and the default applies: regression for a numeric
	 * target, else classification.
	 */
	private String modelType;
	/**
	 * Used only for association. Rows sharing a case id form one basket, and the item column gives
	 * that basket's items.
	 */
	private String caseIdColumn;
	private String itemIdColumn;
	/**
	 * Bounds are fractions: 0.01 means 1% of baskets.
	 */
	private Double minSupport;
	private Double minConfidence;
	/**
	 * Counts all items of a rule, the consequent included.
	 */
	private Integer maxRuleLength;

	public String getDataObjectName()
	{
		return dataObjectName;
	}

	public void setDataObjectName(String in_oDataObjectName)
	{
		dataObjectName = in_oDataObjectName;
	}

	public String getModelName()
	{
		return modelName;
	}

	public void setModelName(String in_oModelName)
	{
		modelName = in_oModelName;
	}

	public String getModelVersion()
	{
		return modelVersion;
	}

	public void setModelVersion(String in_oModelVersion)
	{
		modelVersion = in_oModelVersion;
	}

	public String getFormula()
	{
		return formula;
	}

	public void setFormula(String in_oFormula)
	{
		formula = in_oFormula;
	}

	public String getModelType()
	{
		return modelType;
	}

	public void setModelType(String in_oModelType)
	{
		modelType = in_oModelType;
	}

	public String getCaseIdColumn()
	{
		return caseIdColumn;
	}

	public void setCaseIdColumn(String in_oCaseIdColumn)
	{
		caseIdColumn = in_oCaseIdColumn;
	}

	public String getItemIdColumn()
	{
		return itemIdColumn;
	}

	public void setItemIdColumn(String in_oItemIdColumn)
	{
		itemIdColumn = in_oItemIdColumn;
	}

	public Double getMinSupport()
	{
		return minSupport;
	}

	public void setMinSupport(Double in_oMinSupport)
	{
		minSupport = in_oMinSupport;
	}

	public Double getMinConfidence()
	{
		return minConfidence;
	}

	public void setMinConfidence(Double in_oMinConfidence)
	{
		minConfidence = in_oMinConfidence;
	}

	public Integer getMaxRuleLength()
	{
		return maxRuleLength;
	}

	public void setMaxRuleLength(Integer in_oMaxRuleLength)
	{
		maxRuleLength = in_oMaxRuleLength;
	}
}

/*
 * A mutable bean holding one rules filter; constructRSQLForGetFilteredAssociationRules in
 * QueryBuilder reads every getter and passes the values to the PRES_filterAssociationRules script.
 */
package oracle.beam.commonquery.predict.model;

/** Which rules of an association rules model to list: bounds, an item the rule must hold, the order (support, confidence or lift) and how many. */
public class AssocRulesFilterArguments
{
	/**
	 * Joined with modelVersion into the datastore name, e.g. name BASKET and version 2 give
	 * PRES$BASKET_rev2.
	 */
	private String modelName;
	private String modelVersion;
	/**
	 * The three bounds and topN are written into the parameter query as bare numbers, not quoted.
	 * Any of them that is null is left out, so the script gets no such argument.
	 */
	private Double minSupport;
	private Double minConfidence;
	private Double minLift;
	private String item;
	private String orderBy;
	private Integer topN;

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

	public Double getMinLift()
	{
		return minLift;
	}

	public void setMinLift(Double in_oMinLift)
	{
		minLift = in_oMinLift;
	}

	public String getItem()
	{
		return item;
	}

	public void setItem(String in_oItem)
	{
		item = in_oItem;
	}

	public String getOrderBy()
	{
		return orderBy;
	}

	public void setOrderBy(String in_oOrderBy)
	{
		orderBy = in_oOrderBy;
	}

	public Integer getTopN()
	{
		return topN;
	}

	public void setTopN(Integer in_oTopN)
	{
		topN = in_oTopN;
	}
}

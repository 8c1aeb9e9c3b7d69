package oracle.beam.commonquery.predict.model;

/** One column: its importance (the share of the target's entropy it explains, 0 to 1) and rank (1 = most important). */
public class AttributeRank
{
	private String name;
	/**
	 * 0.25 means the column explains a quarter of the target's entropy.
	 */
	private Double importance;
	private Integer rank;

	public String getName()
	{
		return name;
	}

	public void setName(String in_oName)
	{
		name = in_oName;
	}

	public Double getImportance()
	{
		return importance;
	}

	public void setImportance(Double in_oImportance)
	{
		importance = in_oImportance;
	}

	public Integer getRank()
	{
		return rank;
	}

	public void setRank(Integer in_oRank)
	{
		rank = in_oRank;
	}
}

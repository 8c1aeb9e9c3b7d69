package oracle.beam.commonquery.predict.model;

import java.util.List;

/** The columns of a formula ranked by how much they tell about its target. */
public class AttributeImportance
{
	/**
	 * Rank 1 is the column that explains most of the target.
	 */
	private List<AttributeRank> attributes;

	public List<AttributeRank> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(List<AttributeRank> in_oAttributes)
	{
		attributes = in_oAttributes;
	}
}

package oracle.beam.commonquery.predict.model;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/** Baskets of a data object (rows grouped by case id): counts, the most frequent items (item to baskets holding it) and basket sizes (size to baskets). */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class BasketDistribution
{
	private Integer numberOfBaskets;
	private Integer numberOfItems;
	private Double averageBasketSize;
	private Integer maxBasketSize;
	/**
	 * Keys are item values as text, mapped to the number of baskets holding each item.
	 */
	private Map<String, Integer> topItems;
	/**
	 * Keys are sizes as text: "3" → 120 means 120 baskets with three items.
	 */
	private Map<String, Integer> basketSizes;
	private String densityPlot;

	public Integer getNumberOfBaskets()
	{
		return numberOfBaskets;
	}

	public Integer getNumberOfItems()
	{
		return numberOfItems;
	}

	public Double getAverageBasketSize()
	{
		return averageBasketSize;
	}

	public Integer getMaxBasketSize()
	{
		return maxBasketSize;
	}

	public Map<String, Integer> getTopItems()
	{
		return topItems;
	}

	public Map<String, Integer> getBasketSizes()
	{
		return basketSizes;
	}

	public String getDensityPlot()
	{
		return densityPlot;
	}

	/**
	 * The only setter, so the plot is the one field that can be replaced after the JSON is read.
	 */
	public void setDensityPlot(String in_oDensityPlot)
	{
		densityPlot = in_oDensityPlot;
	}
}

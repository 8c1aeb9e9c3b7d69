package oracle.beam.commonquery.predict.model;

import java.math.BigDecimal;

/** The prediction for one row: the row (its columns and PREDICTION, PROBABILITY), the predicted value and, for a class, its probability. */
public class Prediction
{
	private Row row;
	/**
	 * A number for regression or a class label for classification.
	 */
	private Object predictionValue;
	/**
	 * Null for regression, which has no class probability.
	 */
	private BigDecimal probability;

	public Row getRow()
	{
		return row;
	}

	public void setRow(Row in_oRow)
	{
		row = in_oRow;
	}

	public Object getPredictionValue()
	{
		return predictionValue;
	}

	public void setPredictionValue(Object in_oPredictionValue)
	{
		predictionValue = in_oPredictionValue;
	}

	public BigDecimal getProbability()
	{
		return probability;
	}

	public void setProbability(BigDecimal in_oProbability)
	{
		probability = in_oProbability;
	}
}

package oracle.beam.common.expressions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A condition: a comparison, a NOT, or an AND/OR of conditions.
 */
public abstract class FilterExpression extends Expression
{
	private static final long serialVersionUID = 1L;

	@Override
	public Class getResultType()
	{
		return Boolean.class;
	}

	/** The field references of the condition by field name (empty when there are none). */
	public Map<String, FieldID> getFieldArguments()
	{
		Map<String, FieldID> mapFields = new LinkedHashMap<String, FieldID>();
		if (getAllArguments() != null)
		{
			for (FieldID oField : getAllArguments())
			{
				// The first reference of each name wins; later FieldIDs with the same name are not
				// returned.
				if (!mapFields.containsKey(oField.getFieldName()))
					mapFields.put(oField.getFieldName(), oField);
			}
		}
		return mapFields;
	}

	/** This condition AND in_oFilter. */
	public FilterExpression intersect(FilterExpression in_oFilter)
	{
		if (in_oFilter == null)
			return this;
		// A null filter yields this object itself, not a copy.
		return new LogicalExpression(this, LogicalOperator.AND, in_oFilter);
	}

	@Override
	public FilterExpression clone()
	{
		// super.clone() keeps the runtime class, so the cast holds.
		return (FilterExpression)super.clone();
	}
}

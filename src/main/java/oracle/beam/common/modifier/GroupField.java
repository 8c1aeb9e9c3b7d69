package oracle.beam.common.modifier;

import java.io.Serializable;

import oracle.beam.common.expressions.Expression;

/**
 * An aggregate (an AggregateExpression) or a calculated aggregate of a grouping level, and the column id it
 * is returned under.
 */
public class GroupField implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The column id the value is returned under.
	 */
	private final String m_strFieldID;
	private final Expression m_oExpression;

	public GroupField(String in_strFieldID, Expression in_oExpression)
	{
		m_strFieldID = in_strFieldID;
		m_oExpression = in_oExpression;
	}

	public String getFieldID()
	{
		return m_strFieldID;
	}

	public Expression getExpression()
	{
		return m_oExpression;
	}
}

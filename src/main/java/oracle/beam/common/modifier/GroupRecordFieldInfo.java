package oracle.beam.common.modifier;

import java.io.Serializable;

import oracle.beam.common.expressions.Expression;

/**
 * A grouping column of a level: a field of the data object, or a calculated grouping with its expression.
 */
public class GroupRecordFieldInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strColumnID;
	private final Expression m_oExpression;
	/**
	 * The read default is NONE when the XML gives no order.
	 */
	private final SortOrder m_eSortOrder;

	public GroupRecordFieldInfo(String in_strColumnID, Expression in_oExpression, SortOrder in_eSortOrder)
	{
		m_strColumnID = in_strColumnID;
		m_oExpression = in_oExpression;
		m_eSortOrder = in_eSortOrder;
	}

	public String getColumnID()
	{
		return m_strColumnID;
	}

	public boolean getIsCalculatedField()
	{
		// A grouping column is calculated exactly when it has an expression.
		return m_oExpression != null;
	}

	public Expression getExpression()
	{
		return m_oExpression;
	}

	public SortOrder getSortOrder()
	{
		return m_eSortOrder;
	}
}

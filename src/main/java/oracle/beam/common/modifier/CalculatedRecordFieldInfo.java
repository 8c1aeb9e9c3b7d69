package oracle.beam.common.modifier;

import oracle.beam.common.expressions.Expression;

/**
 * A calculated field: a named expression over the data object's fields, selected or only referenced by others.
 */
public class CalculatedRecordFieldInfo extends RecordFieldInfo
{
	private static final long serialVersionUID = 1L;

	private final String m_strDisplayName;
	private final Expression m_oExpression;
	private final boolean m_bInSelectList;

	/** A selected calculated field shown under its own name. */
	public CalculatedRecordFieldInfo(String in_strFieldName, Expression in_oExpression)
	{
		// The field name doubles as the display name, and the field is in the select list.
		this(in_strFieldName, in_strFieldName, in_oExpression, true);
	}

	public CalculatedRecordFieldInfo(String in_strFieldName, String in_strDisplayName, Expression in_oExpression, boolean in_bInSelectList)
	{
		// The superclass gets the display name as passed, possibly null.
		super(in_strFieldName, in_strDisplayName);
		// This class never returns a null display name for a non-null field name.
		m_strDisplayName = in_strDisplayName != null ? in_strDisplayName : in_strFieldName;
		m_oExpression = in_oExpression;
		// False when other expressions only refer to the field and it is not selected.
		m_bInSelectList = in_bInSelectList;
	}

	public String getDisplayName()
	{
		return m_strDisplayName;
	}

	public Expression getExpression()
	{
		return m_oExpression;
	}

	public boolean isInSelectList()
	{
		return m_bInSelectList;
	}
}

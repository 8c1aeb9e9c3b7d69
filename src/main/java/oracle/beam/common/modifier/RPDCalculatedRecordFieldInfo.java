package oracle.beam.common.modifier;

import oracle.beam.common.expressions.Expression;

/**
 * A calculated field that is to be written into the BI server's repository (RPD) as a logical column.
 */
public class RPDCalculatedRecordFieldInfo extends CalculatedRecordFieldInfo
{
	private static final long serialVersionUID = 1L;

	public RPDCalculatedRecordFieldInfo(String in_strFieldName, String in_strDisplayName, Expression in_oExpression)
	{
		// Every instance passes true as the base class's last flag, so callers cannot choose it.
		super(in_strFieldName, in_strDisplayName, in_oExpression, true);
	}
}

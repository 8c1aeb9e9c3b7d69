/*
 * Binds a string value with setString, or as NULL of type VARCHAR when the value is null.
 */
package oracle.beam.common.model.operations;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class StringColumn extends Column
{
	public StringColumn(String in_strName, String in_strValue)
	{
		super(in_strName, in_strValue);
	}

	@Override
	public void bindColumnValue(PreparedStatement in_oStatement, int in_iIndex) throws SQLException
	{
		// Only null takes the setNull path; an empty string is bound with setString.
		if (getValue() == null)
			in_oStatement.setNull(in_iIndex, Types.VARCHAR);
		else
			in_oStatement.setString(in_iIndex, (String)getValue());
	}
}

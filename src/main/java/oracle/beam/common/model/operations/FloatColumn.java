/*
 * Binds any Number as a JDBC double, or as NULL of type DOUBLE when the value is null.
 */
package oracle.beam.common.model.operations;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class FloatColumn extends Column
{
	public FloatColumn(String in_strName, Number in_oValue)
	{
		super(in_strName, in_oValue);
	}

	@Override
	public void bindColumnValue(PreparedStatement in_oStatement, int in_iIndex) throws SQLException
	{
		// doubleValue() rounds wider values, such as a long BigDecimal, to the nearest double.
		if (getValue() == null)
			in_oStatement.setNull(in_iIndex, Types.DOUBLE);
		else
			in_oStatement.setDouble(in_iIndex, ((Number)getValue()).doubleValue());
	}
}

/*
 * Binds any Number as a JDBC long, or as NULL of type BIGINT when the value is null.
 */
package oracle.beam.common.model.operations;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class IntegerColumn extends Column
{
	public IntegerColumn(String in_strName, Number in_oValue)
	{
		super(in_strName, in_oValue);
	}

	@Override
	public void bindColumnValue(PreparedStatement in_oStatement, int in_iIndex) throws SQLException
	{
		// longValue() drops any fraction, so a BigDecimal 3.9 binds as 3.
		if (getValue() == null)
			in_oStatement.setNull(in_iIndex, Types.BIGINT);
		else
			in_oStatement.setLong(in_iIndex, ((Number)getValue()).longValue());
	}
}

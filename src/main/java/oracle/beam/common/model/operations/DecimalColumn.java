/*
 * Stores a numeric value as a BigDecimal and binds it with setBigDecimal, or as NULL of type
 * DECIMAL.
 */
package oracle.beam.common.model.operations;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class DecimalColumn extends Column
{
	public DecimalColumn(String in_strName, Number in_oValue)
	{
		// Other Number types go through their string form, so a Double 0.1 becomes BigDecimal 0.1,
		// not its binary expansion.
		super(in_strName, in_oValue == null || in_oValue instanceof BigDecimal ? in_oValue : new BigDecimal(in_oValue.toString()));
	}

	@Override
	public void bindColumnValue(PreparedStatement in_oStatement, int in_iIndex) throws SQLException
	{
		if (getValue() == null)
			in_oStatement.setNull(in_iIndex, Types.DECIMAL);
		else
			in_oStatement.setBigDecimal(in_iIndex, (BigDecimal)getValue());
	}
}

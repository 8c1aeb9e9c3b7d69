/*
 * Binds a date value as a JDBC TIMESTAMP, or as an SQL NULL of type TIMESTAMP when the value is
 * null.
 */
package oracle.beam.common.model.operations;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class DateColumn extends Column
{
	public DateColumn(String in_strName, Date in_oValue)
	{
		super(in_strName, in_oValue);
	}

	@Override
	public void bindColumnValue(PreparedStatement in_oStatement, int in_iIndex) throws SQLException
	{
		// The Timestamp is built from the millisecond time, so the time of day is bound too.
		if (getValue() == null)
			in_oStatement.setNull(in_iIndex, Types.TIMESTAMP);
		else
			in_oStatement.setTimestamp(in_iIndex, new Timestamp(((Date)getValue()).getTime()));
	}
}

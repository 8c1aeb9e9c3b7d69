package oracle.beam.common.model.operations;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A named value of a data object operation; it binds itself to a statement with its type's JDBC setter.
 */
public abstract class Column
{
	private final String m_strName;
	private final Object m_oValue;

	protected Column(String in_strName, Object in_oValue)
	{
		m_strName = in_strName;
		m_oValue = in_oValue;
	}

	public String getName()
	{
		return m_strName;
	}

	public Object getValue()
	{
		return m_oValue;
	}

	/**
	 * in_iIndex is the 1-based JDBC parameter index.
	 */
	public abstract void bindColumnValue(PreparedStatement in_oStatement, int in_iIndex) throws SQLException;

	@Override
	public String toString()
	{
		// A null value gives the text "null".
		return String.valueOf(m_oValue);
	}
}

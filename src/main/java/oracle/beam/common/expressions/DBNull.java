package oracle.beam.common.expressions;

import java.io.Serializable;

/** The SQL NULL as a constant value; one instance (DBNull.value == DBNull.getValue()). */
public final class DBNull implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final DBNull value = new DBNull();

	private DBNull()
	{
	}

	public static DBNull getValue()
	{
		return value;
	}

	/**
	 * Deserialization would otherwise create a second instance and break identity checks against
	 * DBNull.value.
	 */
	private Object readResolve()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return "NULL";
	}
}

package oracle.beam.cqservice.services;

import java.io.Serializable;

/**
 * One column of a continuous query's result: its name and CQL type name (int, bigint, double, char, timestamp,
 * boolean, or object when the engine cannot tell).
 */
public class ColumnMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strName;
	/**
	 * The CQL type name as a string, not a Java class.
	 */
	private final String m_strType;

	public ColumnMetadata(String in_strName, String in_strType)
	{
		m_strName = in_strName;
		m_strType = in_strType;
	}

	public String getName()
	{
		return m_strName;
	}

	public String getType()
	{
		return m_strType;
	}

	@Override
	public String toString()
	{
		// Name and type joined by one space, e.g. "PRICE double".
		return m_strName + " " + m_strType;
	}
}

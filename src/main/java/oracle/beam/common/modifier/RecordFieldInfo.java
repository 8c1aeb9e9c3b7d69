package oracle.beam.common.modifier;

import java.io.Serializable;

/**
 * A field of the select list: a column of the data object and the alias it is returned under.
 */
public class RecordFieldInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strFieldName;
	/**
	 * Stored as given; a null alias is not replaced by the field name here.
	 */
	private final String m_strAlias;

	public RecordFieldInfo(String in_strFieldName, String in_strAlias)
	{
		m_strFieldName = in_strFieldName;
		m_strAlias = in_strAlias;
	}

	public String getFieldName()
	{
		return m_strFieldName;
	}

	public String getAlias()
	{
		return m_strAlias;
	}
}

package oracle.beam.common.cql.modifier;

/**
 * One source of a CQL modifier: a data object, or (dataObject null) a subquery modifier; id ties windows and
 * patterns to it.
 */
public class SourceT
{
	String m_strId;
	String m_strDataObject;
	String m_strAlias;
	/**
	 * Set only when the data object is null; the factory rejects a source with both.
	 */
	Modifier m_oSubquery;

	public String getId()
	{
		return m_strId;
	}

	public String getDataObject()
	{
		return m_strDataObject;
	}

	public String getAlias()
	{
		return m_strAlias;
	}

	public Modifier getSubquery()
	{
		return m_oSubquery;
	}
}

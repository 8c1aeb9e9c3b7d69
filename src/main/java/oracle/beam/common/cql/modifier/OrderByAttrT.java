package oracle.beam.common.cql.modifier;

/**
 * One sort item: the expression, its order (asc/desc, may be null) and where nulls go (first/last, may be null).
 */
public class OrderByAttrT
{
	/**
	 * The sort expression; the factory never leaves it null or empty. Order and nulls keep their
	 * case as written.
	 */
	String m_strName;
	String m_strOrder;
	String m_strNulls;

	public String getName()
	{
		return m_strName;
	}

	public String getOrder()
	{
		return m_strOrder;
	}

	public String getNulls()
	{
		return m_strNulls;
	}
}

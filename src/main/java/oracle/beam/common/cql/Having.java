/*
 * Renders the HAVING expression exactly as set, or null when none was set.
 */
package oracle.beam.common.cql;

/**
 * The HAVING condition (CQL text).
 */
public class Having
{
	private String m_strHavingExpr;

	public void setHavingExpr(String in_strHavingExpr)
	{
		m_strHavingExpr = in_strHavingExpr;
	}

	@Override
	public String toString()
	{
		return m_strHavingExpr;
	}
}

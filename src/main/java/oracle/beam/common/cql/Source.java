/*
 * Holds one FROM item of a CQL statement and renders it as text: either a named data object or a
 * parenthesized subquery, followed by an optional window, an optional pattern and an alias. The
 * constructor used decides which of the two kinds it is. Window and pattern are set after
 * construction, and toString combines them.
 */
package oracle.beam.common.cql;

/**
 * One FROM source: a data object (stream or relation) or a subquery, with its window, pattern and alias:
 * name[window] [MATCH_RECOGNIZE (...)] [AS alias].
 */
public class Source
{
	private final String m_strId;
	private final String m_strDataObject;
	private final CQLStatement m_oSubquery;
	private final String m_strAlias;
	private Pattern m_oPattern;
	private Window m_oWindow;

	public Source(String in_strId, String in_strDataObject, String in_strAlias)
	{
		m_strId = in_strId;
		m_strDataObject = in_strDataObject;
		m_oSubquery = null;
		m_strAlias = in_strAlias;
	}

	public Source(String in_strId, CQLStatement in_oSubquery, String in_strAlias)
	{
		m_strId = in_strId;
		m_strDataObject = null;
		m_oSubquery = in_oSubquery;
		m_strAlias = in_strAlias;
	}

	public String getId()
	{
		return m_strId;
	}

	public void setPattern(Pattern in_oPattern)
	{
		m_oPattern = in_oPattern;
	}

	public Window getWindow()
	{
		return m_oWindow;
	}

	public void setWindow(Window in_oWindow)
	{
		m_oWindow = in_oWindow;
	}

	@Override
	public String toString()
	{
		StringBuilder oText = new StringBuilder();
		oText.append(m_oSubquery != null ? "(" + m_oSubquery + ")" : m_strDataObject);
		if (m_oWindow != null)
			oText.append(m_oWindow);
		String strAlias = m_strAlias;
		// A pattern's own alias replaces the source alias. A source aliased s with a pattern
		// aliased m renders as "name[window] pattern AS m".
		if (m_oPattern != null)
		{
			oText.append(" ").append(m_oPattern);
			if (m_oPattern.getAlias() != null)
				strAlias = m_oPattern.getAlias();
		}
		// An empty alias counts as none, so no bare AS is written.
		if (strAlias != null && !strAlias.isEmpty())
			oText.append(" AS ").append(strAlias);
		return oText.toString();
	}
}

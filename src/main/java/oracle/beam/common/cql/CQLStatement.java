/*
 * Holds the parts of one query, set through its setters, and renders them only in toString; the
 * name is kept but is not part of the text.
 */
package oracle.beam.common.cql;

import java.util.List;

/**
 * One Oracle CQL query; toString() renders its text:
 * [ISTREAM|RSTREAM|DSTREAM (] SELECT [DISTINCT] list FROM sources [WHERE ..] [GROUP BY ..] [HAVING ..] [ORDER BY ..] [)]
 * [EVALUATE EVERY n unit] [PRIMARY KEY (..)] [with SA.Q as "sql" ...], or the opaque CQL as given.
 */
public class CQLStatement
{
	private String m_strName;
	private String m_strOpaqueCql;
	private Project m_oProject;
	private List<Source> m_lstSources;
	private Filter m_oFilter;
	private Group m_oGroup;
	private Having m_oHaving;
	private Order m_oOrder;
	private boolean m_bIstream;
	private boolean m_bRstream;
	private boolean m_bDstream;
	private List<String> m_lstPrimaryKeys;
	private String m_strWithSQL;

	public String getName()
	{
		return m_strName;
	}

	public void setName(String in_strName)
	{
		m_strName = in_strName;
	}

	public void setOpaqueCql(String in_strOpaqueCql)
	{
		m_strOpaqueCql = in_strOpaqueCql;
	}

	public void setProject(Project in_oProject)
	{
		m_oProject = in_oProject;
	}

	public void setSources(List<Source> in_lstSources)
	{
		m_lstSources = in_lstSources;
	}

	public void setFilter(Filter in_oFilter)
	{
		m_oFilter = in_oFilter;
	}

	public void setGroup(Group in_oGroup)
	{
		m_oGroup = in_oGroup;
	}

	public void setHaving(Having in_oHaving)
	{
		m_oHaving = in_oHaving;
	}

	public void setOrder(Order in_oOrder)
	{
		m_oOrder = in_oOrder;
	}

	public void setIstream(boolean in_bIstream)
	{
		m_bIstream = in_bIstream;
	}

	public void setRstream(boolean in_bRstream)
	{
		m_bRstream = in_bRstream;
	}

	public void setDstream(boolean in_bDstream)
	{
		m_bDstream = in_bDstream;
	}

	public void setPrimaryKeys(List<String> in_lstPrimaryKeys)
	{
		m_lstPrimaryKeys = in_lstPrimaryKeys;
	}

	public void setWithSQL(String in_strWithSQL)
	{
		m_strWithSQL = in_strWithSQL;
	}

	@Override
	public String toString()
	{
		// Opaque CQL wins: it is returned trimmed, and every other part is ignored.
		if (m_strOpaqueCql != null)
			return m_strOpaqueCql.trim();

		StringBuilder oSelect = new StringBuilder("SELECT ");
		// With no projection the select list is *.
		oSelect.append(m_oProject != null ? m_oProject.toString() : "*");
		oSelect.append(" FROM ");
		String strEvaluate = null;
		if (m_lstSources != null)
		{
			for (int i = 0; i < m_lstSources.size(); i++)
			{
				Source oSource = m_lstSources.get(i);
				oSelect.append(i > 0 ? ", " : "").append(oSource);
				// The EVALUATE EVERY value comes from the sources' windows, and when several have
				// one, the last source's value is used.
				if (oSource.getWindow() != null && oSource.getWindow().getEvaluateEvery() != null)
					strEvaluate = oSource.getWindow().getEvaluateEvery();
			}
		}
		if (m_oFilter != null)
			oSelect.append(" WHERE ").append(m_oFilter);
		if (m_oGroup != null)
			oSelect.append(" GROUP BY ").append(m_oGroup);
		if (m_oHaving != null)
			oSelect.append(" HAVING ").append(m_oHaving);
		if (m_oOrder != null)
			oSelect.append(" ORDER BY ").append(m_oOrder);

		// Only one stream keyword is emitted, preferring ISTREAM, then RSTREAM, then DSTREAM.
		// Example: ISTREAM with a source rendering as S and filter a > 1 gives ISTREAM(SELECT *
		// FROM S WHERE a > 1).
		String strStream = m_bIstream ? "ISTREAM" : m_bRstream ? "RSTREAM" : m_bDstream ? "DSTREAM" : null;
		StringBuilder oCql = new StringBuilder();
		if (strStream != null)
			oCql.append(strStream).append("(").append(oSelect).append(")");
		else
			oCql.append(oSelect);
		// EVALUATE EVERY, PRIMARY KEY and the with-SQL text follow outside the stream parentheses.
		if (strEvaluate != null)
			oCql.append(" EVALUATE EVERY ").append(strEvaluate);
		// An empty key list adds nothing.
		if (m_lstPrimaryKeys != null && !m_lstPrimaryKeys.isEmpty())
			oCql.append(" PRIMARY KEY (").append(String.join(", ", m_lstPrimaryKeys)).append(")");
		if (m_strWithSQL != null)
			oCql.append(" ").append(m_strWithSQL.trim());
		return oCql.toString();
	}
}

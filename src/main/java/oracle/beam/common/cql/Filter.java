/*
 * Renders the predicates for a WHERE clause: a single predicate as it is, and several each in
 * parentheses joined with AND. Example: a > 1 and b < 2 give (a > 1) AND (b < 2).
 */
package oracle.beam.common.cql;

import java.util.List;

/**
 * The WHERE condition: the CQL predicates joined with AND.
 */
public class Filter
{
	private List<String> m_lstPredicates;

	public List<String> getPredicates()
	{
		return m_lstPredicates;
	}

	public void setPredicates(List<String> in_lstPredicates)
	{
		m_lstPredicates = in_lstPredicates;
	}

	@Override
	public String toString()
	{
		if (m_lstPredicates.size() == 1)
			return m_lstPredicates.get(0);
		StringBuilder oText = new StringBuilder();
		for (String strPredicate : m_lstPredicates)
			oText.append(oText.length() > 0 ? " AND (" : "(").append(strPredicate).append(")");
		return oText.toString();
	}
}

/*
 * Collects the clauses of a MATCH_RECOGNIZE through its setters and renders them in toString in a
 * fixed CQL order. Lists that are null or empty are skipped, and so is a blank subset. The alias
 * is held for the caller and is not part of the text.
 */
package oracle.beam.common.cql;

import java.util.List;

/**
 * A pattern match on a source: MATCH_RECOGNIZE ( [PARTITION BY ..] [MEASURES ..] [ALL MATCHES] [INCLUDE TIMER EVENTS]
 * PATTERN (expr) [DURATION d] [SUBSET ..] DEFINE .. ).
 */
public class Pattern
{
	private boolean m_bAllMatches;
	private boolean m_bIncludeTimerEvents;
	private List<String> m_lstDefineList;
	private List<String> m_lstMeasureList;
	private List<String> m_lstPartitionByList;
	private String m_strDuration;
	private String m_strPatternExpr;
	private String m_strSubsetExpr;
	private String m_strAlias;

	/**
	 * The Boolean is unboxed, so a null argument throws NullPointerException.
	 */
	public void setAllMatches(Boolean in_bAllMatches)
	{
		m_bAllMatches = in_bAllMatches.booleanValue();
	}

	public void setIncludeTimerEvents(Boolean in_bIncludeTimerEvents)
	{
		m_bIncludeTimerEvents = in_bIncludeTimerEvents.booleanValue();
	}

	public void setDefineList(List<String> in_lstDefineList)
	{
		m_lstDefineList = in_lstDefineList;
	}

	public void setMeasureList(List<String> in_lstMeasureList)
	{
		m_lstMeasureList = in_lstMeasureList;
	}

	public void setPartitionByList(List<String> in_lstPartitionByList)
	{
		m_lstPartitionByList = in_lstPartitionByList;
	}

	public void setDuration(String in_strDuration)
	{
		m_strDuration = in_strDuration;
	}

	public void setPatternExpr(String in_strPatternExpr)
	{
		m_strPatternExpr = in_strPatternExpr;
	}

	public void setSubsetExpr(String in_strSubsetExpr)
	{
		m_strSubsetExpr = in_strSubsetExpr;
	}

	public String getAlias()
	{
		return m_strAlias;
	}

	public void setAlias(String in_strAlias)
	{
		m_strAlias = in_strAlias;
	}

	@Override
	public String toString()
	{
		// Example: partition list sym, pattern A B+ and define list A AS price > 10 give
		// MATCH_RECOGNIZE ( PARTITION BY sym PATTERN (A B+) DEFINE A AS price > 10 ).
		StringBuilder oText = new StringBuilder("MATCH_RECOGNIZE (");
		if (m_lstPartitionByList != null && !m_lstPartitionByList.isEmpty())
			oText.append(" PARTITION BY ").append(String.join(", ", m_lstPartitionByList));
		if (m_lstMeasureList != null && !m_lstMeasureList.isEmpty())
			oText.append(" MEASURES ").append(String.join(", ", m_lstMeasureList));
		if (m_bAllMatches)
			oText.append(" ALL MATCHES");
		if (m_bIncludeTimerEvents)
			oText.append(" INCLUDE TIMER EVENTS");
		// The pattern clause is the only one that is always written.
		oText.append(" PATTERN (").append(m_strPatternExpr).append(")");
		if (m_strDuration != null)
			oText.append(" DURATION ").append(m_strDuration);
		// The subset text is trimmed, and text of only whitespace is left out.
		if (m_strSubsetExpr != null && !m_strSubsetExpr.trim().isEmpty())
			oText.append(" SUBSET ").append(m_strSubsetExpr.trim());
		if (m_lstDefineList != null && !m_lstDefineList.isEmpty())
			oText.append(" DEFINE ").append(String.join(", ", m_lstDefineList));
		return oText.append(" )").toString();
	}
}

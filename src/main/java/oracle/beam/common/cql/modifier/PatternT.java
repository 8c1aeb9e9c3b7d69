package oracle.beam.common.cql.modifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A pattern match (MATCH_RECOGNIZE) on the source whose id is getSource().
 */
public class PatternT
{
	String m_strSource;
	String m_strAlias;
	/**
	 * Null when allMatches is absent.
	 */
	Boolean m_bPatternSkip;
	Boolean m_bIncludeTimerEvents;
	/**
	 * Duration text as written; null when absent.
	 */
	String m_strDuration;
	String m_strPatternExpr;
	String m_strSubsetExpr;
	/**
	 * The factory always creates these three lists. Only the define list must be non-empty;
	 * measures and partitions may be empty.
	 */
	DefineList m_oDefineList;
	MeasureList m_oMeasureList;
	PartitionByList m_oPartitionByList;

	public String getSource()
	{
		return m_strSource;
	}

	public String getAlias()
	{
		return m_strAlias;
	}

	/** True: report all matches (ALL MATCHES) rather than skip past the last row of a match. */
	public Boolean isPatternSkip()
	{
		return m_bPatternSkip;
	}

	public Boolean isIncludeTimerEvents()
	{
		return m_bIncludeTimerEvents;
	}

	public String getDuration()
	{
		return m_strDuration;
	}

	public String getPatternExpr()
	{
		return m_strPatternExpr;
	}

	public String getSubsetExpr()
	{
		return m_strSubsetExpr;
	}

	public DefineList getDefineList()
	{
		return m_oDefineList;
	}

	public MeasureList getMeasureList()
	{
		return m_oMeasureList;
	}

	public PartitionByList getPartitionByList()
	{
		return m_oPartitionByList;
	}

	/** DEFINE entries, each "VAR AS condition". */
	public static class DefineList
	{
		final List<String> m_lstDefineAttr = new ArrayList<String>();

		public List<String> getDefineAttr()
		{
			return m_lstDefineAttr;
		}
	}

	/** MEASURES entries, each "expr AS alias". */
	public static class MeasureList
	{
		final List<String> m_lstMeasureAttr = new ArrayList<String>();

		public List<String> getMeasureAttr()
		{
			return m_lstMeasureAttr;
		}
	}

	/**
	 * The PARTITION BY entries, one per <partitionBy> element, in document order.
	 */
	public static class PartitionByList
	{
		final List<String> m_lstPartitionAttr = new ArrayList<String>();

		public List<String> getPartitionAttr()
		{
			return m_lstPartitionAttr;
		}
	}
}

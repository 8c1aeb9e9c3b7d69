package oracle.beam.common.cql.modifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The WHERE predicates of a CQL modifier (CQL text each, joined with AND).
 */
public class FilterT
{
	/**
	 * This is never null. The factory adds one predicate per <where> element, in document order.
	 */
	final Predicates m_oPredicates = new Predicates();

	public Predicates getPredicates()
	{
		return m_oPredicates;
	}

	public static class Predicates
	{
		final List<String> m_lstPredicate = new ArrayList<String>();

		public List<String> getPredicate()
		{
			return m_lstPredicate;
		}
	}
}

package oracle.beam.common.cql.modifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary key columns of a CQL query's output.
 */
public class PrimaryKeyT
{
	/**
	 * One column per <primaryKey> element, in document order. A PrimaryKeyT exists only once at
	 * least one key was given.
	 */
	final PrimaryKeyList m_oPrimaryKeyList = new PrimaryKeyList();

	public PrimaryKeyList getPrimaryKeyList()
	{
		return m_oPrimaryKeyList;
	}

	public static class PrimaryKeyList
	{
		final List<String> m_lstKey = new ArrayList<String>();

		public List<String> getKey()
		{
			return m_lstKey;
		}
	}
}

package oracle.beam.config.model;

import java.util.ArrayList;

/**
 * A list of configuration objects that can be looked up by name.
 */
public class BeamObjectList<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	/** An object with a name, as findByName matches it. */
	public interface INamed
	{
		String getName();
	}

	/** The first element whose name is in_strName, or null. */
	public T findByName(String in_strName)
	{
		for (T oItem : this)
		{
			// Items that are not INamed never match. Matching is exact and case-sensitive.
			if (oItem instanceof INamed && ((INamed)oItem).getName().equals(in_strName))
				return oItem;
		}
		return null;
	}
}

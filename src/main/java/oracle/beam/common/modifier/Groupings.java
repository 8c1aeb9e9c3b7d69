package oracle.beam.common.modifier;

import java.util.ArrayList;

/**
 * The grouping levels of a query. Level 0 is the grand total and has no grouping columns; levels 1..size()-1
 * group by their columns, each within the ones before; the last level holds the aggregates.
 */
public class Groupings extends ArrayList<Group>
{
	private static final long serialVersionUID = 1L;

	public Groupings()
	{
		// Level 0 always exists, so getLast() never fails. With no levels read, the aggregates go
		// on level 0.
		add(new Group());
	}

	/** The level that holds the aggregates. */
	public Group getLast()
	{
		return get(size() - 1);
	}
}

package oracle.beam.config.model.query;

import java.util.ArrayList;
import java.util.List;

import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.common.expressions.LogicalExpression;
import oracle.beam.common.expressions.LogicalOperator;

/**
 * A stored filter: its entries and branches (nested filters), all joined by one logical operator.
 */
public class Filter implements Cloneable
{
	private final LogicalOperator m_eOperator;
	private List<FilterEntry> m_lstEntries = new ArrayList<FilterEntry>();
	private List<Filter> m_lstBranches = new ArrayList<Filter>();

	public Filter(LogicalOperator in_eOperator)
	{
		m_eOperator = in_eOperator;
	}

	public List<FilterEntry> getEntries()
	{
		return m_lstEntries;
	}

	public List<Filter> getBranches()
	{
		return m_lstBranches;
	}

	/** A deep copy: its entries and branches can be changed without changing this filter. */
	@Override
	public Object clone()
	{
		try
		{
			// super.clone shares both lists with this filter, so they are replaced before the
			// entries and branches are copied in.
			Filter oCopy = (Filter)super.clone();
			oCopy.m_lstEntries = new ArrayList<FilterEntry>();
			for (FilterEntry oEntry : m_lstEntries)
				oCopy.m_lstEntries.add((FilterEntry)oEntry.clone());
			oCopy.m_lstBranches = new ArrayList<Filter>();
			for (Filter oBranch : m_lstBranches)
				oCopy.m_lstBranches.add((Filter)oBranch.clone());
			return oCopy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The entries' comparisons and the branches' expressions joined by the operator; null when empty. */
	public FilterExpression getExpression()
	{
		List<FilterExpression> lstParts = new ArrayList<FilterExpression>();
		// Entries always come before branches in the result, whatever order they were added in.
		for (FilterEntry oEntry : m_lstEntries)
			lstParts.add(oEntry.getExpression());
		for (Filter oBranch : m_lstBranches)
		{
			// A branch with no entries and no usable branches gives null and is skipped.
			FilterExpression oPart = oBranch.getExpression();
			if (oPart != null)
				lstParts.add(oPart);
		}
		FilterExpression oResult = null;
		// Left fold: parts a, b, c give ((a op b) op c); a single part comes back as is,
		// unwrapped.
		for (FilterExpression oPart : lstParts)
			oResult = oResult == null ? oPart : new LogicalExpression(oResult, m_eOperator, oPart);
		return oResult;
	}
}

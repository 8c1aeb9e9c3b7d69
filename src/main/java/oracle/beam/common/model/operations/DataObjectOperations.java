/*
 * Collects insert operations in a list, in the order add is called; getOperations returns that
 * same list, so later adds show through it.
 */
package oracle.beam.common.model.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of data object operations, applied in order by BeamPersistence.processDataObjectOperations.
 */
public class DataObjectOperations
{
	private final List<DataObjectInsertOperation> m_lstOperations;

	/**
	 * The capacity only presizes the list and does not cap how many operations it takes.
	 */
	public DataObjectOperations(int in_iCapacity)
	{
		m_lstOperations = new ArrayList<DataObjectInsertOperation>(in_iCapacity);
	}

	public void add(DataObjectInsertOperation in_oOperation)
	{
		m_lstOperations.add(in_oOperation);
	}

	public List<DataObjectInsertOperation> getOperations()
	{
		return m_lstOperations;
	}
}

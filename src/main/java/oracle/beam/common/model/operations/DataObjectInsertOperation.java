package oracle.beam.common.model.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * One new row of a data object: its column values by data object column name.
 * With in_bReturnId the persistence hands back the BEAM_ID it gave the row (getId()).
 */
public class DataObjectInsertOperation
{
	private final String m_strDataObjectName;
	private final boolean m_bReturnId;
	private final List<Column> m_lstColumns = new ArrayList<Column>();
	/**
	 * Stays null until setId is called.
	 */
	private Long m_oId = null;

	public DataObjectInsertOperation(String in_strDataObjectName, boolean in_bReturnId)
	{
		m_strDataObjectName = in_strDataObjectName;
		m_bReturnId = in_bReturnId;
	}

	public String getDataObjectName()
	{
		return m_strDataObjectName;
	}

	/**
	 * Columns are appended in call order. The same name added twice is not rejected.
	 */
	public void addInsertColumn(Column in_oColumn)
	{
		m_lstColumns.add(in_oColumn);
	}

	public List<Column> getInsertColumns()
	{
		return m_lstColumns;
	}

	public boolean isReturnId()
	{
		return m_bReturnId;
	}

	/**
	 * Null unless setId was called, e.g. for an operation created with in_bReturnId.
	 */
	public Long getId()
	{
		return m_oId;
	}

	public void setId(Long in_oId)
	{
		m_oId = in_oId;
	}
}

package oracle.beam.common.expressions;

import java.util.List;

/**
 * A reference to a field (column) of the data object, or of a looked-up data object.
 */
public class FieldID extends Expression
{
	private static final long serialVersionUID = 1L;

	private String m_strFieldName;
	private String m_strDataObject;
	private String m_strSourceDataObjectColumn;
	private boolean m_bDatetimeWithLike;

	public FieldID(String in_strFieldName)
	{
		m_strFieldName = in_strFieldName;
	}

	public FieldID(String in_strFieldName, boolean in_bDatetimeWithLike)
	{
		m_strFieldName = in_strFieldName;
		m_bDatetimeWithLike = in_bDatetimeWithLike;
	}

	public String getFieldName()
	{
		return m_strFieldName;
	}

	/** Alias of the looked-up data object the field comes from, or null for the queried data object. */
	public String getDataObject()
	{
		return m_strDataObject;
	}

	public void setDataObject(String in_strDataObject)
	{
		m_strDataObject = in_strDataObject;
	}

	public String getSourceDataObjectColumn()
	{
		return m_strSourceDataObjectColumn;
	}

	public void setSourceDataObjectColumn(String in_strColumn)
	{
		m_strSourceDataObjectColumn = in_strColumn;
	}

	/** True when a date-time field is compared with LIKE, so it must be formatted as text first. */
	public boolean isDatetimeWithLike()
	{
		return m_bDatetimeWithLike;
	}

	public void setDatetimeWithLike(boolean in_bDatetimeWithLike)
	{
		m_bDatetimeWithLike = in_bDatetimeWithLike;
	}

	/** The field name with every character that is not a letter, digit or '_' made '_', for use in an alias. */
	public String toSQLString()
	{
		// e.g. "Unit Price ($)" becomes "Unit_Price____". Distinct names can end up equal after
		// this.
		return m_strFieldName.replaceAll("[^A-Za-z0-9_]", "_");
	}

	@Override
	public Class getResultType()
	{
		// A field's type is not known at this level, so expressions over a bare field have no
		// result type.
		return null;
	}

	@Override
	void collectFields(List<FieldID> in_lstFields)
	{
		// As a leaf, a field adds itself, so a FieldID appears once for each place it is
		// referenced in the tree.
		in_lstFields.add(this);
	}

	@Override
	protected Expression[] getChildren()
	{
		return new Expression[0];
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		// A leaf has no children, so replace and clone never call this.
		throw new IndexOutOfBoundsException("A field reference has no sub-expression.");
	}

	@Override
	public String toString()
	{
		return m_strFieldName;
	}
}

package oracle.beam.common.expressions;

/**
 * CASE [column] WHEN comparison THEN result ... ELSE default END. Without a column each comparison value is a
 * condition (FilterExpression); with one, the column is compared with each value.
 */
public class CaseExpression extends Expression
{
	private static final long serialVersionUID = 1L;

	private Expression m_oColumn;
	private Expression[] m_aComparisonValues;
	private Expression[] m_aReturnValues;
	private Expression m_oDefaultValue;

	public CaseExpression(Expression in_oColumn, Expression in_oWhenValue, Expression in_oThenValue, Expression in_oElseValue)
	{
		this(in_oColumn, new Expression[] {in_oWhenValue}, new Expression[] {in_oThenValue}, in_oElseValue);
	}

	/** in_aWhenValues and in_aThenValues are parallel arrays of the same length. */
	public CaseExpression(Expression in_oColumn, Expression[] in_aWhenValues, Expression[] in_aThenValues, Expression in_oElseValue)
	{
		// Both arrays are indexed by the WHEN count in getChildren and setChild, so they must
		// match. A null array throws NullPointerException here.
		if (in_aWhenValues.length != in_aThenValues.length)
			throw new IllegalArgumentException("CASE needs one THEN value for each WHEN value.");
		m_oColumn = in_oColumn;
		// The arrays are kept without copying, so the caller's later writes show through. clone()
		// copies them in detach().
		m_aComparisonValues = in_aWhenValues;
		m_aReturnValues = in_aThenValues;
		m_oDefaultValue = in_oElseValue;
	}

	public Expression getColumn()
	{
		return m_oColumn;
	}

	public Expression[] getComparisonValues()
	{
		return m_aComparisonValues;
	}

	public Expression[] getReturnValues()
	{
		return m_aReturnValues;
	}

	/** The ELSE value, or null. */
	public Expression getDefaultValue()
	{
		return m_oDefaultValue;
	}

	/** The type of the first result whose type is known. */
	@Override
	public Class getResultType()
	{
		// Earlier THEN values win, and the ELSE value is used only when no THEN value has a known
		// type.
		for (Expression oReturn : m_aReturnValues)
		{
			if (oReturn != null && oReturn.getResultType() != null)
				return oReturn.getResultType();
		}
		return m_oDefaultValue == null ? null : m_oDefaultValue.getResultType();
	}

	// children: column, the WHEN values, the THEN values, the default
	@Override
	protected Expression[] getChildren()
	{
		int iCount = m_aComparisonValues.length;
		// Layout for n WHEN values is [column, when1..whenn, then1..thenn, else]; e.g. n = 2 gives
		// 6 slots, with the default at index 5.
		Expression[] aChildren = new Expression[2 * iCount + 2];
		aChildren[0] = m_oColumn;
		System.arraycopy(m_aComparisonValues, 0, aChildren, 1, iCount);
		System.arraycopy(m_aReturnValues, 0, aChildren, 1 + iCount, iCount);
		aChildren[aChildren.length - 1] = m_oDefaultValue;
		return aChildren;
	}

	@Override
	protected void setChild(int in_iIndex, Expression in_oExpression)
	{
		int iCount = m_aComparisonValues.length;
		// This mirrors the getChildren layout: index 0 is the column, 1..n the WHEN values,
		// n+1..2n the THEN values, and anything above that the default.
		if (in_iIndex == 0)
			m_oColumn = in_oExpression;
		else if (in_iIndex <= iCount)
			m_aComparisonValues[in_iIndex - 1] = in_oExpression;
		else if (in_iIndex <= 2 * iCount)
			m_aReturnValues[in_iIndex - 1 - iCount] = in_oExpression;
		else
			m_oDefaultValue = in_oExpression;
	}

	@Override
	protected void detach()
	{
		// Without these copies, setChild on a clone would write into the original's arrays.
		m_aComparisonValues = m_aComparisonValues.clone();
		m_aReturnValues = m_aReturnValues.clone();
	}

	@Override
	public String toString()
	{
		StringBuilder oBuilder = new StringBuilder("CASE");
		if (m_oColumn != null)
			oBuilder.append(" ").append(m_oColumn);
		for (int i = 0; i < m_aComparisonValues.length; i++)
			oBuilder.append(" WHEN ").append(m_aComparisonValues[i]).append(" THEN ").append(m_aReturnValues[i]);
		return oBuilder.append(" ELSE ").append(m_oDefaultValue).append(" END").toString();
	}
}

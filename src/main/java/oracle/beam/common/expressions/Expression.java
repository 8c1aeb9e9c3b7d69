package oracle.beam.common.expressions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Root of the expression trees of calculated fields, aggregates and filters.
 * clone() is deep: the copy shares no expression node with the original.
 */
public abstract class Expression implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/** The Java class of the value the expression yields, or null when only the data can tell. */
	public abstract Class getResultType();

	/** The direct sub-expressions in order (entries may be null). */
	protected abstract Expression[] getChildren();

	/** Sets the direct sub-expression at in_iIndex (an index into getChildren()). */
	protected abstract void setChild(int in_iIndex, Expression in_oExpression);

	/** Gives the copy of clone() its own arrays/lists before its children are copied. */
	protected void detach()
	{
	}

	/** The field references of the whole tree in tree order, or null when there are none. */
	public ArrayList<FieldID> getAllArguments()
	{
		ArrayList<FieldID> lstFields = new ArrayList<FieldID>();
		collectFields(lstFields);
		// This returns null, not an empty list, when the tree has no field, so callers must check
		// for null.
		return lstFields.isEmpty() ? null : lstFields;
	}

	void collectFields(List<FieldID> in_lstFields)
	{
		// Null children are skipped, so partly filled trees can still be walked.
		for (Expression oChild : getChildren())
		{
			if (oChild != null)
				oChild.collectFields(in_lstFields);
		}
	}

	/** Puts in_oExpression in place of the field reference in_oField (the same object) wherever it occurs below. */
	public void replace(FieldID in_oField, Expression in_oExpression)
	{
		Expression[] aChildren = getChildren();
		for (int i = 0; i < aChildren.length; i++)
		{
			// The match is by identity, not by name: only that exact FieldID object is replaced,
			// and the new node is not searched.
			if (aChildren[i] == in_oField)
				setChild(i, in_oExpression);
			else if (aChildren[i] != null)
				aChildren[i].replace(in_oField, in_oExpression);
		}
	}

	@Override
	public Expression clone()
	{
		Expression oCopy;
		try
		{
			// super.clone() is shallow. detach() must copy arrays before the children are cloned,
			// or setChild would write into arrays shared with the original.
			oCopy = (Expression)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This cannot happen, because Expression implements Cloneable.
			throw new IllegalStateException(e);
		}
		oCopy.detach();
		// The children are read from the copy after detach(), so setChild targets the copy's own
		// arrays.
		Expression[] aChildren = oCopy.getChildren();
		for (int i = 0; i < aChildren.length; i++)
		{
			if (aChildren[i] != null)
				oCopy.setChild(i, aChildren[i].clone());
		}
		return oCopy;
	}

	static String join(Expression[] in_aExpressions)
	{
		StringBuilder oBuilder = new StringBuilder();
		for (int i = 0; i < in_aExpressions.length; i++)
		{
			if (i > 0)
				oBuilder.append(", ");
			oBuilder.append(in_aExpressions[i]);
		}
		return oBuilder.toString();
	}
}

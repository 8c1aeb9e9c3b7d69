/*
 * A name/value pair. The value is any Object, though the two-argument constructor takes a String;
 * QueryBuilder quotes the value's toString(), or writes NULL for null.
 */
package oracle.beam.commonquery.predict.model;

/** A named value of a Row. */
public class Slot
{
	private String name;
	private Object value;

	public Slot()
	{
	}

	public Slot(String in_strName, String in_strValue)
	{
		name = in_strName;
		value = in_strValue;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String in_strName)
	{
		name = in_strName;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object in_oValue)
	{
		value = in_oValue;
	}
}

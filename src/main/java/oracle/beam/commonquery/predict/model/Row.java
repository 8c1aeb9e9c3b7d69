package oracle.beam.commonquery.predict.model;

import java.util.ArrayList;
import java.util.List;

/** One row of named values (slots), as ORE hands rows back or as a caller gives one row to predict. */
public class Row
{
	/**
	 * Starts empty, so it is never null unless setValues(null) is called.
	 */
	private List<Slot> values = new ArrayList<Slot>();

	public List<Slot> getValues()
	{
		return values;
	}

	public void setValues(List<Slot> in_oValues)
	{
		values = in_oValues;
	}

	/** The first slot of that name (case-sensitive), or null. */
	public Slot findSlotByName(String in_strName)
	{
		for (Slot oSlot : values)
		{
			// Every slot needs a name; a null name throws NullPointerException here.
			if (oSlot.getName().equals(in_strName))
			{
				return oSlot;
			}
		}
		return null;
	}
}

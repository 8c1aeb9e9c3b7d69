/*
 * Holds one lookup join: the dataset to join, its alias, the column read from it, and two key
 * lists paired by position.
 */
package oracle.beam.common.modifier;

import java.io.Serializable;

/**
 * A field looked up in a second dataset: LEFT JOIN sourceDataset alias ON table.foreignKey[i] = alias.primaryKey[i],
 * the field being alias.sourceColumn.
 */
public class LookupInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strSourceDatasetID;
	private final String m_strSourceDatasetAlias;
	private final String m_strSourceColumnID;
	private final String[] m_astrPrimaryKeyColumnIDs;
	private final String[] m_astrForeignKeyColumnIDs;

	public LookupInfo(String in_strSourceDatasetID, String in_strSourceDatasetAlias, String in_strSourceColumnID,
		String[] in_astrPrimaryKeyColumnIDs, String[] in_astrForeignKeyColumnIDs)
	{
		// Keys pair by index, so the lists must match in length: primaryKeys ID with foreignKeys
		// A, B throws here. A null array ends in a NullPointerException from the length read.
		if (in_astrPrimaryKeyColumnIDs.length != in_astrForeignKeyColumnIDs.length)
			throw new IllegalArgumentException("lookup " + in_strSourceDatasetAlias + ": primary and foreign keys differ in number");
		m_strSourceDatasetID = in_strSourceDatasetID;
		m_strSourceDatasetAlias = in_strSourceDatasetAlias;
		m_strSourceColumnID = in_strSourceColumnID;
		m_astrPrimaryKeyColumnIDs = in_astrPrimaryKeyColumnIDs;
		m_astrForeignKeyColumnIDs = in_astrForeignKeyColumnIDs;
	}

	public String getSourceDatasetID()
	{
		return m_strSourceDatasetID;
	}

	public String getSourceDatasetAlias()
	{
		return m_strSourceDatasetAlias;
	}

	public String getSourceColumnID()
	{
		return m_strSourceColumnID;
	}

	public String[] getPrimaryKeyColumnIDs()
	{
		return m_astrPrimaryKeyColumnIDs;
	}

	public String[] getForeignKeyColumnIDs()
	{
		return m_astrForeignKeyColumnIDs;
	}
}

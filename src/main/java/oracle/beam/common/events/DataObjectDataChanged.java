package oracle.beam.common.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.beam.common.model.operations.DataObjectOperationType;

/**
 * The event that data objects' rows changed: the kind of change, the range of change ids it covers, the data
 * objects and, per column or attribute, the old and new value. Sent as the payload of a JMS object message.
 */
public class DataObjectDataChanged implements Serializable
{
	/**
	 * This class is the payload of a JMS object message. Changing its fields changes the
	 * serialized form that receivers must read.
	 */
	private static final long serialVersionUID = 1L;

	private final DataObjectOperationType m_eOperationType;
	private final long m_lFirstChangeId;
	private final long m_lLastChangeId;
	private final List<String> m_oDataObjects = new ArrayList<String>();
	/**
	 * LinkedHashMap keeps insertion order for toString. Adding a key again replaces its pair but
	 * keeps its first position.
	 */
	private final Map<String, Object[]> m_oChanges = new LinkedHashMap<String, Object[]>();

	public DataObjectDataChanged(DataObjectOperationType in_eOperationType, long in_lFirstChangeId, long in_lLastChangeId)
	{
		m_eOperationType = in_eOperationType;
		m_lFirstChangeId = in_lFirstChangeId;
		m_lLastChangeId = in_lLastChangeId;
	}

	public void addDataObject(String in_strName)
	{
		m_oDataObjects.add(in_strName);
	}

	public void addDataObjectChange(String in_strKey, Object in_oOldValue, Object in_oNewValue)
	{
		// The pair is stored as [0] old value, [1] new value.
		m_oChanges.put(in_strKey, new Object[] { in_oOldValue, in_oNewValue });
	}

	/** The message property that subscribers select on: the data object names, comma separated. */
	public String getDataObjectsMessageProperty()
	{
		// For example, objects A and B give "A,B"; no objects give "".
		return String.join(",", m_oDataObjects);
	}

	public String getChangeTypeMessageProperty()
	{
		return m_eOperationType.name();
	}

	public String toString()
	{
		// For example, change ids 5 to 9 on A and B give "<type> [5..9] [A, B]", then " key: old
		// -> new;" for each change.
		StringBuilder oText = new StringBuilder(m_eOperationType + " [" + m_lFirstChangeId + ".." + m_lLastChangeId + "] "
			+ m_oDataObjects);
		for (Map.Entry<String, Object[]> oChange : m_oChanges.entrySet())
			oText.append(' ').append(oChange.getKey()).append(": ").append(oChange.getValue()[0]).append(" -> ")
				.append(oChange.getValue()[1]).append(';');
		return oText.toString();
	}
}

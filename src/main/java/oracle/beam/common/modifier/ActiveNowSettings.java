package oracle.beam.common.modifier;

import java.io.Serializable;

/**
 * An active-now window: only the rows whose date-time field lies in a window that ends now.
 */
public abstract class ActiveNowSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The id of the date-time field the window applies to.
	 */
	private final String m_strFieldID;

	protected ActiveNowSettings(String in_strFieldID)
	{
		m_strFieldID = in_strFieldID;
	}

	/** The date-time field the window is applied to. */
	public String getFieldID()
	{
		return m_strFieldID;
	}
}

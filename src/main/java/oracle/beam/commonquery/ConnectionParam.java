package oracle.beam.commonquery;

import java.io.Serializable;

/**
 * The settings of a connection to the query engine (host, port, username, password, impersonate, ...).
 */
public interface ConnectionParam extends Serializable
{
	/**
	 * Ids name settings such as host, port or username; the reader casts the Object that
	 * getParameter returns.
	 */
	void setParameter(String in_strId, Object in_oValue);

	Object getParameter(String in_strId);
}

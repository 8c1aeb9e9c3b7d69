package oracle.beam.commonquery;

import java.io.Serializable;
import java.util.Map;

/**
 * A query to run: a modifier, SQL or CQL (see QueryModelImpl), with named parameters such as "cql.queryId".
 */
public interface QueryModel extends Serializable
{
	/**
	 * Keys are dotted names such as "cql.queryId"; getParameters returns all of them.
	 */
	void setParameter(String in_strId, Object in_oValue);

	Object getParameter(String in_strId);

	Map<String, Object> getParameters();
}

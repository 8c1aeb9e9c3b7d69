/*
 * Stores connection parameters by id; every put and get locks the map, and a repeated id replaces
 * its earlier value.
 */
package oracle.beam.commonquery;

import java.util.HashMap;
import java.util.Map;

public class ConnectionParamImpl implements ConnectionParam {
	
	private static final long serialVersionUID = 8711506559200759227L;
	Map<String, Object> params = new HashMap<String, Object>();

	public void setParameter(String id, Object arg) {
		synchronized (params) {
			params.put(id, arg);
		}
	}

	@Override
	public Object getParameter(String id) {
		synchronized (params) {
			return params.get(id);
		}
	}

}

/*
 * Builds CQL DDL to start, stop or drop a named query by putting the query id, unchanged and
 * unquoted, into fixed templates.
 */
package oracle.beam.commonquery.model.support;

public class CQLDDLHelper {
	public static String getQueryStartDDL(String  queryId) {
		return String.format("alter query %s start", queryId);
	}
	public static String getQueryStopDDL(String queryId) {
		return String.format("alter query %s stop", queryId);
	}
	public static String getQueryDropDDL(String queryId) {
		return String.format("drop query %s", queryId);
	}

}

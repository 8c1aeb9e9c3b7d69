package oracle.beam.commonquery;

/**
 * A connection handed out by the query service: a live JDBC connection to the query engine, used with the
 * service's query builder. Closing the JDBC connection gives it back.
 */
public interface Connection
{
	/**
	 * Closing the returned connection gives it back to the query service, so it must not be used
	 * after that.
	 */
	java.sql.Connection getJdbcConnection();
}

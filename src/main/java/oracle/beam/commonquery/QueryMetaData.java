package oracle.beam.commonquery;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a query's result; it holds the statement it came from until it is closed.
 */
public interface QueryMetaData extends ResultSetMetaData
{
	/**
	 * Releases the statement this metadata holds; until then it stays open.
	 */
	void close() throws SQLException;
}

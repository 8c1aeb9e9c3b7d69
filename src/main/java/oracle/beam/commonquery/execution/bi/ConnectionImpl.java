/*
 * Adapts a JDBC connection for the query layer by passing it and the query builder to
 * AbstractConnection.
 */
package oracle.beam.commonquery.execution.bi;

import java.sql.Connection;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.execution.AbstractConnection;

public class ConnectionImpl extends AbstractConnection {
    public ConnectionImpl(Connection conn, QueryBuilder queryBuilder) {
        super(conn, queryBuilder);
    }

    /**
     * Produces SQL rather than CQL, matching the text that QueryExecutorImpl runs on such
     * connections.
     */
    protected String getSQL(QueryModel model) throws BeamException {
        return queryBuilder.getSQL(model);
    }
}

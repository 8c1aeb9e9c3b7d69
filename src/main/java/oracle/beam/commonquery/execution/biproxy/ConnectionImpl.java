package oracle.beam.commonquery.execution.biproxy;

import java.sql.Connection;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.execution.AbstractConnection;

/**
 * ConnectionImpl is a wrapper for SQLConnection
 *
 */

public class ConnectionImpl extends AbstractConnection {

  /**
   * Creates an instance.
   * 
   * @param in_oConnection Connection object
   */
  public ConnectionImpl(Connection in_oConnection,
      QueryBuilder in_oQueryBuilder) {
    super(in_oConnection, in_oQueryBuilder);
  }

  /**
   * get equivalent sql query using query builder.
   * 
   * @throws BeamException
   */
  @Override
  protected String getSQL(QueryModel in_oQueryModel) throws BeamException {
    // SQL text comes solely from the query builder supplied to the constructor.
    return queryBuilder.getSQL(in_oQueryModel);
  }

}

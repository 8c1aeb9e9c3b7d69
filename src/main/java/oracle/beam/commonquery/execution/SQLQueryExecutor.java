package oracle.beam.commonquery.execution;

import java.sql.ResultSet;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.commonquery.Connection;
import oracle.beam.commonquery.ConnectionParam;
import oracle.beam.commonquery.QueryMetaData;
import oracle.beam.commonquery.QueryModel;

/**
 * Interface that defines SQL execution methods to a driver
 *
 */
public interface SQLQueryExecutor{
    /**
     * Sets connection parameters. Must be set before any of the method can be called
     *
     * @param cparams {@link ConnectionParam}.
     */
    public void setConnectionParams(ConnectionParam cparams);


    // methods related to physical connections
    /**
     * Gets a non-CQ related connection
     *
     * @return Connection
     * @throws BeamException
     */
    public Connection getConnection() throws BeamException;

    // methods related to SQL
    /**
     * Gets the metadata from a direct query
     *
     * @param model {@link QueryModel} that defines the query
     * @return QueryMetaData
     * @throws BeamException
     */
    public QueryMetaData getQueryMetadata(QueryModel model) throws BeamException;

    /**
     * Executes a query
     *
     * @param model Query model
     * @return Query result set
     * @throws BeamException
     */
    public ResultSet executeQuery(QueryModel model) throws BeamException;

    /**
     * Executes a query
     *
     * @param model Query model
     * @return Query result set
     * @throws BeamException
     */
    public ResultSet executeQuery(QueryModel model, Object... args) throws BeamException;

    /**
     * Executes a non-select query
     *
     * @param statement SQL to be executed
     * @return Update count
     * @throws BeamException
     */
    public int executeNonQuery(String statement, Object... args) throws BeamException;
}

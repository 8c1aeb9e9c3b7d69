package oracle.beam.commonquery.execution;

import java.util.Collection;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.commonquery.ConnectionParam;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.cqservice.services.ColumnMetadata;

/**
 * Interface that defines the CQL execution methods to a driver
 *
 */
public interface CQLQueryDriver {
    /**
     * Sets connection parameters. Must be set before any of the method can be called
     *
     * @param cparams {@link ConnectionParam}.
     */
    public void setConnectionParams(ConnectionParam cparams);

    /**
     * Registers CQL query
     * @param model QueryModel object
     * @throws BeamException
     */
    public void registerContinuousQuery(QueryModel model)
                                                    throws BeamException;
    /**
     * Starts CQL query
     * @param queryid Query id
     * @throws BeamException
     */
    public void startContinuousQuery(String queryid) throws BeamException;

    /**
     * Stops CQL query
     * @param queryid Query id
     * @throws BeamException
     */
    public void stopContinuousQuery (String queryid) throws BeamException;

    /**
     * Drops CQL query
     * @param queryid Query id
     * @throws BeamException
     */
    public void dropContinuousQuery(String queryid) throws BeamException;

    /**
     * Get metadata of CQL query
     * @param model Query model
     * @return Collection of column metadata
     * @throws BeamException
     */
    public Collection<ColumnMetadata> getContinuousQueryMetadata(QueryModel model) throws BeamException;
}

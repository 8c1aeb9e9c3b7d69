package oracle.beam.commonquery.execution;

import java.io.Serializable;
import java.util.Collection;
import java.util.logging.Level;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.BeamRuntimeException;
import oracle.beam.common.logging.Log;
import oracle.beam.common.resources.bundles.Exceptions;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.model.support.CQLDDLHelper;
import oracle.beam.cqservice.services.CQService;
import oracle.beam.cqservice.services.ColumnMetadata;
import oracle.beam.cqservice.services.QueryInfo;
import oracle.beam.service.BeamServiceLocator;

/**
 * Abstract class implementation of CQLQueryDriver that is the
 * common CQL execution requirement for a custom driver to use
 *
 */
public abstract class AbstractCQLQueryDriver implements CQLQueryDriver {
    /**
     * Shared by every subclass; all messages go to the CommonQuery log module.
     */
    private static final Log log = new Log(AbstractCQLQueryDriver.class.getName(),Log.BeamLogModule.CommonQuery);

    /**
     * Query builder instance
     */
    protected QueryBuilder queryBuilder;

    /**
     * Constructor to build a AbstractCQLQueryDriver instance.
     * @param qb QueryBuilder object
     */
    public AbstractCQLQueryDriver(QueryBuilder qb) {
        queryBuilder = qb;
    }

    /**
     * Execute the CQL DDL statement
     * @param query CQL string
     * @throws BeamException
     */
    protected abstract void registerDDL(String query) throws BeamException;

    /**
     * Register a CQ
     * @param model Query model
     * @throws BeamException
     */
    public void registerContinuousQuery(QueryModel model) throws BeamException {
        // The CQL is built before the try block, so a failure while building it propagates
        // unchanged and never reaches the fallback.
        String query = queryBuilder.getCQL(model);
        try {
            log.log(Level.INFO, "Registering Continuous Query: " + query,  "registerContinuousQuery");
            registerDDL(query);
            log.log(Level.INFO, "Register Continuous Query successfully.",  "registerContinuousQuery");
        } catch (BeamException oBeamException) {
            // Only the FunctionNotSupportedInCQL error code triggers the scheduled-query fallback;
            // any other BeamException is rethrown as is.
            Integer oErrorCode = Exceptions.getErrorCode("FunctionNotSupportedInCQL");
            if (oBeamException.getErrorCode() == oErrorCode.intValue()) {
                log.log(Level.WARNING,
                        "Register Continuous Query is failed. Fall back to register scheduled query.",
                        "registerContinuousQuery",
                        oBeamException);

                // fall back to scheduled query
                String scheduleQuery = queryBuilder.getScheduledCQL(model);
                log.log(Level.INFO, "Registering scheduled Continuous Query:"+scheduleQuery,  "registerContinuousQuery");
                // A failure here propagates to the caller with no further fallback; the first
                // exception is only logged.
                registerDDL(scheduleQuery);
                log.log(Level.INFO, "Register scheduled Continuous Query successfully.",  "registerContinuousQuery");
            } else throw oBeamException;
        }
    }

    /**
     * Start a CQ
     * @param queryId Query ID
     * @throws BeamException
     */
    public void startContinuousQuery(String queryId) throws BeamException{
        // Start, stop and drop differ only in the DDL built from the query id; all three run
        // through registerDDL.
        String query = CQLDDLHelper.getQueryStartDDL(queryId);
        log.log(Level.INFO, "Starting Continuous Query ["+queryId+"] : " + query,  "startContinuousQuery");
        registerDDL(query);
        log.log(Level.INFO, "Start Continuous Query ["+queryId+"] successfully.",  "startContinuousQuery");
    }

    /**
     * Stop a CQ
     * @param queryId Query ID
     * @throws BeamException
     */
    public void stopContinuousQuery (String queryId) throws BeamException {
        String query = CQLDDLHelper.getQueryStopDDL(queryId);
        log.log(Level.INFO, "Stopping Continuous Query ["+queryId+"] : " + query,  "stopContinuousQuery");
        registerDDL(query);
        log.log(Level.INFO, "Stop Continuous Query ["+queryId+"] successfully.",  "stopContinuousQuery");
    }

    /**
     * Drop a CQ
     * @param queryId Query ID
     * @throws BeamException
     */
    public void dropContinuousQuery(String queryId) throws BeamException {
        String query = CQLDDLHelper.getQueryDropDDL(queryId);
        log.log(Level.INFO, "Dropping Continuous Query ["+queryId+"] : " + query,  "stopContinuousQuery");
        registerDDL(query);
        log.log(Level.INFO, "Drop Continuous Query ["+queryId+"] successfully.",  "stopContinuousQuery");
    }

    /**
     * Get the CQ metadata. At the time of the call, this method registers query with CQLEngine
     * Inspect the resulting metadata, then deregisters the CQ unless it was registered before.
     * @param model Query model
     * @return Collection of column metadata of the continuous query
     * @throws BeamException
     */
    public Collection<ColumnMetadata> getContinuousQueryMetadata(QueryModel model) throws BeamException{

        CQService cqService = null;
        QueryInfo queryInfo = null;

        Collection<ColumnMetadata> metadata = null;

        try {
            // get the CQService
            if (cqService== null) {
                synchronized(this) {
                    if (cqService == null) {
                        // The service is looked up by the name "cqService" and cast; anything
                        // unexpected raised here is wrapped as CommonQueryException below.
                        cqService = (CQService)BeamServiceLocator.getInstance().getService("cqService");
                    }
                }
            }
            // The same id is used to find an existing query, read the metadata, and drop or
            // restart the query, so it must name the query that registerContinuousQuery(model)
            // creates.
            String queryId = (String)model.getParameter("cql.queryId");
            queryInfo = cqService.getQueryById(queryId);
            // An existing query with a status is dropped first so the model can be registered
            // again under the same id.
            if (queryInfo != null && queryInfo.getStatus() != null) {
                dropContinuousQuery(queryId);
            }
            // register the query, falling back to a scheduled query as registerContinuousQuery does
            registerContinuousQuery(model);
            // get the metadata
            metadata = cqService.getResultMetadata(queryId);
            // drop the query again unless it was registered before; start it again if it was active
            if (queryInfo == null || queryInfo.getStatus() == null) {
                // A query that did not exist before is dropped again, so reading metadata leaves
                // nothing registered.
                dropContinuousQuery(queryId);
            } else if (queryInfo.getStatus() == QueryInfo.QueryStatus.ACTIVE) {
                // A previously ACTIVE query is started again; any other prior status leaves it
                // registered but not started. In both cases the query now has the model's
                // definition.
                startContinuousQuery(queryId);
            }
            return metadata;

        } catch (BeamException e) {
            // BeamException and BeamRuntimeException pass through unchanged; any other Throwable,
            // errors included, is wrapped as CommonQueryException.
            throw e;
        } catch (BeamRuntimeException e) {
            throw e;
        }  catch (Throwable e) {
            throw new BeamException(e, "CommonQueryException", new Serializable[0]);
        }
    }
}

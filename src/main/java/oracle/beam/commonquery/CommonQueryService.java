/*
 * Declares the query service's operations: running a QueryModel or a statement as a query or as a
 * change, handling continuous queries, and handing out builders, connections and helper services.
 * Every method except the builder and connection-parameter accessors declares BeamException or
 * Exception, so callers must handle a failure from any of the others.
 */
package oracle.beam.commonquery;

import java.sql.ResultSet;
import java.util.Collection;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.cqservice.services.ColumnMetadata;

/**
 * The query service ("commonQueryService"): runs queries given as modifiers, SQL or CQL, changes data, registers
 * continuous queries, and hands out its query builders, connections and prediction service.
 */
public interface CommonQueryService
{
	QueryBuilder getQueryBuilder();

	QueryModelBuilder getQueryModelBuilder();

	QueryMetaData getQueryMetadata(QueryModel in_oModel) throws BeamException;

	ConnectionParam getConnectionParams();

	/**
	 * The connection parameters can be read and replaced on the same service.
	 */
	void setConnectionParams(ConnectionParam in_oConnectionParams);

	PredictionService getPredictionService() throws Exception;

	ResultSet executeQuery(QueryModel in_oModel) throws BeamException;

	ResultSet executeQuery(QueryModel in_oModel, Object... in_oArgs) throws BeamException;

	int executeNonQuery(String in_strStatement, Object... in_oArgs) throws BeamException;

	/** Deletes the rows that the model's filter selects. */
	int executeNonQuery(QueryModel in_oModel) throws BeamException;

	/**
	 * A continuous query is registered from a model, but it is started, stopped and dropped by a
	 * string id.
	 */
	void registerContinuousQuery(QueryModel in_oModel) throws BeamException;

	void startContinuousQuery(String in_strQueryId) throws BeamException;

	void stopContinuousQuery(String in_strQueryId) throws BeamException;

	void dropContinuousQuery(String in_strQueryId) throws BeamException;

	Collection<ColumnMetadata> getContinuousQueryMetadata(QueryModel in_oModel) throws BeamException;

	Connection getConnection() throws BeamException;

	String getDatasetID(String in_strEntityName) throws Exception;

	QueryBuilder getPhysicalQueryBuilder() throws BeamException;

	/**
	 * The physical methods take the same arguments as executeNonQuery and executeQuery.
	 */
	int executePhysicalNonQuery(String in_strStatement, Object... in_oArgs) throws BeamException;

	ResultSet executePhysicalQuery(QueryModel in_oModel, Object... in_oArgs) throws BeamException;

	ExternalDOQueryService getNewExternalDOQueryService() throws Exception;
}

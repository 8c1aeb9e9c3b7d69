package oracle.beam.cqservice.services;

import java.util.Collection;

import oracle.beam.common.exceptions.BeamException;
import oracle.cep.exceptions.CEPException;

/**
 * The continuous query engine's front end (service "cqService"): runs CQL DDL and describes registered queries.
 */
public interface CQService
{
	/** Runs one CQL DDL statement: create [scheduled] query, alter query start|stop, drop query. */
	void registerCQ(String in_strDDL) throws CEPException, BeamException;

	/** The registered query with this id, or null. */
	QueryInfo getQueryById(String in_strQueryId);

	/** The columns of a registered query's result. */
	Collection<ColumnMetadata> getResultMetadata(String in_strQueryId) throws CEPException;
}

package oracle.beam.commonquery.execution;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.commonquery.Connection;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryModel;

/**
 * A connection of the query service: a JDBC connection to the query engine and the query builder that writes
 * the engine's SQL.
 */
public abstract class AbstractConnection implements Connection
{
	/**
	 * Final, so one object always hands out the same JDBC connection; queryBuilder is protected
	 * and subclasses may replace it.
	 */
	private final java.sql.Connection m_oConnection;
	protected QueryBuilder queryBuilder;

	protected AbstractConnection(java.sql.Connection in_oConnection, QueryBuilder in_oQueryBuilder)
	{
		m_oConnection = in_oConnection;
		queryBuilder = in_oQueryBuilder;
	}

	@Override
	public java.sql.Connection getJdbcConnection()
	{
		// Returns the same connection on every call; closing it gives the whole connection back.
		return m_oConnection;
	}

	/** The SQL of a model, as the engine behind this connection reads it. */
	protected abstract String getSQL(QueryModel in_oModel) throws BeamException;
}

package oracle.beam.common.modifier;

import oracle.beam.common.expressions.FilterExpression;

/**
 * A query definition (a "modifier") as the query service sees it: a SQL modifier or a CQL modifier.
 */
public interface IModifier
{
	QueryType getQueryType();

	/**
	 * True for a query given as raw SQL instead of a data object query.
	 */
	boolean isOpaque();

	String getDataSourceName();

	String getDatasetID();

	String getSubjectArea();

	String getQueryName();

	String getQueryId();

	FilterExpression getFilterExpression();

	/**
	 * Replaces the filter.
	 */
	void setFilterExpression(FilterExpression in_oFilterExpression);

	void setScheduledQuery(ScheduledQuery in_oScheduledQuery);
}

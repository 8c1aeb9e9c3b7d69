/*
 * Gives AbstractQueryBuilder a new logical-layer QueryBuilder on every getPhysicalQueryBuilder
 * call and sends dataset ID lookup by entity name to it.
 */
package oracle.beam.commonquery.model.modifier.bi;

import java.io.Serializable;

import oracle.beam.common.dse.QueryBuilder;
import oracle.beam.commonquery.model.modifier.AbstractQueryBuilder;

public class QueryBuilderImpl extends AbstractQueryBuilder implements Serializable {
	@Override
 	protected QueryBuilder getPhysicalQueryBuilder() {
		return new oracle.beam.common.dse.logical.QueryBuilder();
	}
	@Override
	public String getDatasetID(String in_strEntityName) throws Exception {
		return getPhysicalQueryBuilder().getDatasetID(in_strEntityName);
	}
}

/*
 * Builds query models from a modifier string, a parsed modifier, SQL text or CQL text, each call
 * returning a new QueryModelImpl. A string modifier is parsed by ModifierFactory and then passed
 * to the IModifier overload, so both paths build the model the same way. The SQL overload that
 * takes a data source name also stores that name on the model as the "opaque.datasourcename"
 * parameter.
 */
package oracle.beam.commonquery.model.modifier;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.BeamRuntimeException;
import oracle.beam.common.modifier.IModifier;
import oracle.beam.common.modifier.ModifierFactory;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.QueryModelBuilder;

public class QueryModelBuilderImpl implements QueryModelBuilder {
	private static final long serialVersionUID = 3369673178172340965L;

	public QueryModelBuilderImpl() {
	}

	public QueryModel createModelFromModifier(String modifier)	throws BeamException {
		// BeamException and BeamRuntimeException pass through unchanged; any other exception from
		// parsing or model creation is wrapped in a BeamException with the "CommonQueryException"
		// key.
		try {
			IModifier iModifier = ModifierFactory.getAdcModifier(modifier);
			return createModelFromModifier(iModifier);
		} catch (BeamException e) {
			throw e;
		} catch (BeamRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new BeamException(e, "CommonQueryException");
		}
	}

	@Override
	public QueryModel createModelFromModifier(IModifier modifier)
			throws BeamException {
		// Whether the model is CQL comes from the modifier's own query type.
		return new QueryModelImpl(modifier);
	}

	public QueryModel createModelFromSQL(String sql) throws BeamException {
		return new QueryModelImpl(sql, QueryModelImpl.SQL_TYPE);
	}

    public QueryModel createModelFromSQL(String dataSourceName, String sql) throws BeamException {
        QueryModelImpl qm = new QueryModelImpl(sql, QueryModelImpl.SQL_TYPE);
        qm.setParameter("opaque.datasourcename",dataSourceName);
        return qm;
    }


	public QueryModel createModelFromCQL(String cql) throws BeamException {
		return new QueryModelImpl(cql, QueryModelImpl.CQL_TYPE);
	}
}

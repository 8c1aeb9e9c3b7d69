/*
 * Builds DDL for views, synonyms and indexes, and looks up dataset IDs, by passing each call to
 * the QueryBuilder of the storage engine held by the SQL executor given to the constructor. The
 * builder is fetched from the executor again on every call, so the storage engine the executor
 * holds at that moment is the one used. Every method reaches the executor through
 * getPhysicalQueryBuilder, so it must be set before any of them runs.
 */
package oracle.beam.commonquery.model.modifier.biproxy;

import java.util.List;

import oracle.beam.common.dse.QueryBuilder;
import oracle.beam.commonquery.execution.biproxy.SQLQueryExectorImpl;
import oracle.beam.commonquery.model.modifier.AbstractQueryBuilder;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;

public class QueryBuilderImpl extends AbstractQueryBuilder {
	/**
	 * Source of the storage engine; only the constructor sets it.
	 */
	private SQLQueryExectorImpl m_oSQLQueryExectorImpl = null;
	
	@Override
	protected QueryBuilder getPhysicalQueryBuilder() {
		return m_oSQLQueryExectorImpl.getStorageEngine().getQueryBuilder();
	}
	
	public QueryBuilderImpl(SQLQueryExectorImpl in_oSQLQueryExectorImpl) {
		m_oSQLQueryExectorImpl = in_oSQLQueryExectorImpl;
	}
	
	@Override
	public String constructCreateViewStatement(LogicalDataObject in_oLogicalDataObject, String in_strViewName) throws Exception {
		// For logical data objects, the object's own isIncludeCFinView setting goes in as a third
		// argument, which the external-object overload below does not take.
		return getPhysicalQueryBuilder().constructCreateViewStatement(in_oLogicalDataObject, in_strViewName, in_oLogicalDataObject.isIncludeCFinView());		
	}

	@Override
	public String constructCreateViewStatement(ExternalDataObject in_oExternalDataObject, String in_strViewName) throws Exception {
		return getPhysicalQueryBuilder().constructCreateViewStatement(in_oExternalDataObject, in_strViewName);
	}

	@Override
	public String constructDropViewStatement(String in_strViewName) throws Exception {
		return getPhysicalQueryBuilder().constructDropViewStatement(in_strViewName);
	}
	
	@Override
	public String constructCreateSynonymStatement(BeamDataObject in_oDataObject, String in_strViewName) throws Exception {
		return getPhysicalQueryBuilder().constructCreateSynonymStatement(in_oDataObject, in_strViewName);
	}

	@Override
	public String constructDropSynonymStatement(String in_strSynonymName) throws Exception {
		return getPhysicalQueryBuilder().constructDropSynonymStatement(in_strSynonymName);
	}

	@Override
	public String constructCreateIndexStatement(BeamDataObject in_oDataObject, List<BeamDataObject.IColumn> in_oIndexColumns, String in_strIndexName) throws Exception {
		return getPhysicalQueryBuilder().constructCreateIndexStatement(in_oDataObject, in_oIndexColumns, in_strIndexName);
	}

	@Override
	public String constructDropIndexStatement(String in_strIndexName) throws Exception {
		return getPhysicalQueryBuilder().constructDropIndexStatement(in_strIndexName);
	}
	
	@Override
	public String getDatasetID(String in_strEntityName) throws Exception {
		return getPhysicalQueryBuilder().getDatasetID(in_strEntityName);
	}
}

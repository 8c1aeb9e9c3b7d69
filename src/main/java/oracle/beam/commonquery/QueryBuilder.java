package oracle.beam.commonquery;

import java.util.List;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.common.modifier.CalculatedRecordFieldInfo;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.common.modifier.RPDCalculatedRecordFieldInfo;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;

/**
 * Turns query models into the SQL or CQL of the query engine, and builds the statements on data object storage.
 */
public interface QueryBuilder
{
	/** The SQL of the model; in_bOptionalArgs[0] true renders it in the CQL dialect. */
	String getSQL(QueryModel in_oModel, boolean... in_bOptionalArgs) throws BeamException;

	/** The DDL that registers the model as a continuous query. */
	String getCQL(QueryModel in_oModel) throws BeamException;

	/** The DDL that registers the model as a scheduled query. */
	String getScheduledCQL(QueryModel in_oModel) throws BeamException;

	/** A DELETE of the rows that the model's filter selects. */
	String getDeleteSQL(QueryModel in_oModel) throws BeamException;

	/**
	 * Takes an entity name and returns its dataset id.
	 */
	String getDatasetID(String in_strEntityName) throws Exception;

	/**
	 * The view may be built from a logical or an external data object; both overloads return the
	 * statement text without running it.
	 */
	String constructCreateViewStatement(LogicalDataObject in_oLogicalDataObject, String in_strViewName) throws Exception;

	String constructCreateViewStatement(ExternalDataObject in_oExternalDataObject, String in_strViewName) throws Exception;

	/**
	 * Drop statements need only the name, not the data object.
	 */
	String constructDropViewStatement(String in_strViewName) throws Exception;

	String constructCreateSynonymStatement(BeamDataObject in_oDataObject, String in_strViewName) throws Exception;

	String constructDropSynonymStatement(String in_strSynonymName) throws Exception;

	/**
	 * Columns are indexed in the order of the list.
	 */
	String constructCreateIndexStatement(BeamDataObject in_oDataObject, List<BeamDataObject.IColumn> in_lstIndexColumns, String in_strIndexName) throws Exception;

	String constructDropIndexStatement(String in_strIndexName) throws Exception;

	String constructSelectStatement(ExternalDataObject in_oExternalDataObject) throws Exception;

	String constructInsertStatement(ExternalDataObject in_oExternalDataObject) throws Exception;

	String constructDeleteStatement(ExternalDataObject in_oExternalDataObject) throws Exception;

	/**
	 * in_bIsCQL picks the dialect of the returned expression, as the flag of getSQL does.
	 */
	String getFilterExpressionAsString(FilterExpression in_oFilterExpression, Modifier in_oModifier, boolean in_bIsCQL) throws Exception;

	/**
	 * The three forms turn one calculated field into a BI, RPD or CQL expression.
	 */
	String getBIExpressionFromBAMCalculatedField(CalculatedRecordFieldInfo in_oCalculatedField) throws Exception;

	String getRPDExpressionFromBAMCalculatedField(RPDCalculatedRecordFieldInfo in_oCalculatedField) throws Exception;

	String getCQLExpressionFromBAMCalculatedField(CalculatedRecordFieldInfo in_oCalculatedField) throws Exception;

	/** Whether a range of this length is short enough for a continuous query (cq.range.* settings). */
	boolean isCQLQuery(String in_strRangeTimeUnit, int in_iRangeTimeValue);
}

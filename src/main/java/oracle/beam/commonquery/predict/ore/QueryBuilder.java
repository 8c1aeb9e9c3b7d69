/*
 * Only builds SQL text; it runs nothing. Each public method picks one script and its arguments.
 * params turns name/value pairs into the parameter query, literal and alias quote text, and
 * tableEval or eval wrap the pieces into the ORE call. selectAll supplies the input rows whenever
 * a data object is read. The methods that look up columns or view names reach the persistence
 * service and config session, which is why they throw Exception.
 */
package oracle.beam.commonquery.predict.ore;

import java.util.List;

import oracle.beam.common.client.service.persistence.BeamPersistence;
import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.model.dataobject.Column;
import oracle.beam.commonquery.predict.model.AssocRulesFilterArguments;
import oracle.beam.commonquery.predict.model.ModelArguments;
import oracle.beam.commonquery.predict.model.Row;
import oracle.beam.commonquery.predict.model.Slot;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.dataobject.LogicalDataObject;

/**
 * The SQL that runs the prediction service's R scripts through ORE's embedded R execution:
 * SELECT * FROM RQTABLEEVAL('input rows SQL', 'parameter SQL', 'XML', 'PRES_script') or
 * SELECT * FROM RQEVAL('parameter SQL', 'XML', 'PRES_script'). The parameter SQL selects one row from DUAL whose
 * quoted column aliases name the script's arguments. Each answers rows (NAME, VALUE) with the script's XML in VALUE.
 * Models are kept in ORE datastores named PRES$modelname_revversion.
 */
public class QueryBuilder
{
	private static final String c_strModelPrefix = "PRES$";
	private static final String c_strModelRevision = "_rev";

	/**
	 * The input rows are the whole data object. params drops any null optional argument, e.g. an
	 * unset caseIdColumn, so the script sees it as absent.
	 */
	public String constructRSQLForGenerateModel(ModelArguments in_oArguments) throws Exception
	{
		return tableEval(selectAll(in_oArguments.getDataObjectName()), params(
			"modelStore", getModelStoreName(in_oArguments.getModelName(), in_oArguments.getModelVersion()),
			"modelName", in_oArguments.getModelName(), "modelVersion", in_oArguments.getModelVersion(),
			"dataObjectName", in_oArguments.getDataObjectName(), "formula", in_oArguments.getFormula(),
			"modelType", in_oArguments.getModelType(), "caseIdColumn", in_oArguments.getCaseIdColumn(),
			"itemIdColumn", in_oArguments.getItemIdColumn(), "minSupport", in_oArguments.getMinSupport(),
			"minConfidence", in_oArguments.getMinConfidence(), "maxRuleLength", in_oArguments.getMaxRuleLength()),
			"PRES_generateModel");
	}

	public String constructRSQLForDeleteModel(String in_strModelName, String in_strModelVersion)
	{
		return eval(params("modelStore", getModelStoreName(in_strModelName, in_strModelVersion)), "PRES_deleteModel");
	}

	public String constructRSQLForGetModel(String in_strModelName, String in_strModelVersion)
	{
		return eval(params("modelStore", getModelStoreName(in_strModelName, in_strModelVersion)), "PRES_getModel");
	}

	public String constructRSQLForListModel()
	{
		// With no arguments, eval writes the parameter argument as SQL NULL rather than as an
		// empty query.
		return eval(null, "PRES_listModels");
	}

	/** Predicts for the rows of in_strDataSql (the SQL of a query). */
	public String constructRSQLForPredict(String in_strModelName, String in_strModelVersion, String in_strDataSql)
	{
		// The caller's query is quoted whole as a literal, so any single quotes in it are doubled
		// once more.
		return tableEval(in_strDataSql, params("modelStore", getModelStoreName(in_strModelName, in_strModelVersion)),
			"PRES_predict");
	}

	/** Predicts for one row, given as SELECT 'value' "COLUMN", ... FROM DUAL. */
	public String constructRSQLForRowPredict(String in_strModelName, String in_strModelVersion, Row in_oInputData)
	{
		StringBuilder oSql = new StringBuilder("SELECT ");
		for (Slot oSlot : in_oInputData.getValues())
		{
			// "SELECT " is 7 characters, so a comma goes in only after the first slot. E.g. AGE=42
			// and CITY=O'Neil give SELECT '42' "AGE", 'O''Neil' "CITY" FROM DUAL. tableEval then
			// quotes this again, so the apostrophe becomes four quotes.
			if (oSql.length() > 7)
			{
				oSql.append(", ");
			}
			// Unlike params, every value here is quoted as text, numbers included; only a null
			// value becomes SQL NULL.
			oSql.append(oSlot.getValue() == null ? "NULL" : literal(oSlot.getValue().toString()));
			oSql.append(' ').append(alias(oSlot.getName()));
		}
		oSql.append(" FROM DUAL");
		return constructRSQLForPredict(in_strModelName, in_strModelVersion, oSql.toString());
	}

	public String constructRSQLForEvaluateModel(String in_strDataObjectName, String in_strModelName, String in_strModelVersion, String in_strTrueCategory) throws Exception
	{
		// A null trueCategory is dropped from the parameters, so the script gets no such argument.
		return tableEval(selectAll(in_strDataObjectName), params(
			"modelStore", getModelStoreName(in_strModelName, in_strModelVersion), "trueCategory", in_strTrueCategory),
			"PRES_evaluateModel");
	}

	public String constructRSQLForAttributeImportance(String in_strDataObjectName, String in_strFormula) throws Exception
	{
		return tableEval(selectAll(in_strDataObjectName), params("formula", in_strFormula), "PRES_attributeImportance");
	}

	public String constructRSQLForBasketDistribution(String in_strDataObjectName, String in_strCaseIdColumn, String in_strItemIdColumn, Integer in_iTopN) throws Exception
	{
		return tableEval(selectAll(in_strDataObjectName), params("caseIdColumn", in_strCaseIdColumn,
			"itemIdColumn", in_strItemIdColumn, "topN", in_iTopN), "PRES_basketDistribution");
	}

	public String constructRSQLForGetAssociationRulesSummary(String in_strModelName, String in_strModelVersion)
	{
		return eval(params("modelStore", getModelStoreName(in_strModelName, in_strModelVersion)),
			"PRES_associationRulesSummary");
	}

	public String constructRSQLForGetFilteredAssociationRules(AssocRulesFilterArguments in_oArguments)
	{
		// Every filter field is optional; params drops the null ones, so only the bounds, item,
		// order and count that were given reach the script.
		return eval(params("modelStore", getModelStoreName(in_oArguments.getModelName(), in_oArguments.getModelVersion()),
			"minSupport", in_oArguments.getMinSupport(), "minConfidence", in_oArguments.getMinConfidence(),
			"minLift", in_oArguments.getMinLift(), "item", in_oArguments.getItem(), "orderBy", in_oArguments.getOrderBy(),
			"topN", in_oArguments.getTopN()), "PRES_filterAssociationRules");
	}

	/** The script reads each data object's view itself: dataObjectNames and dataObjectViews are parallel lists. */
	public String constructRSQLForGetCrossValidateRegressionModel(List<String> in_oDataObjectNames, String in_strModelName, String in_strModelVersion) throws Exception
	{
		StringBuilder oViews = new StringBuilder();
		for (String strName : in_oDataObjectNames)
		{
			// Views are listed in the same order as the names, with one lookup per name; each
			// lookup builds a new persistence client.
			oViews.append(oViews.length() > 0 ? "," : "").append(getViewName(strName));
		}
		// Both lists are joined with commas, so the nth name lines up with the nth view.
		return eval(params("modelStore", getModelStoreName(in_strModelName, in_strModelVersion),
			"dataObjectNames", String.join(",", in_oDataObjectNames), "dataObjectViews", oViews.toString()),
			"PRES_crossValidateRegression");
	}

	/** The ORE system schema exists. */
	public String getSQLForCheckORE()
	{
		// Returns one row when the RQSYS schema exists, and none otherwise.
		return "SELECT SCHEMA_NAME, SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'RQSYS'";
	}

	/** RQROLE is granted to the current user or to PUBLIC. */
	public String getSQLForCheckRQROLE()
	{
		return "SELECT GRANTEE, GRANTEDROLE FROM INFORMATION_SCHEMA.RIGHTS WHERE GRANTEDROLE = 'RQROLE'"
			+ " AND GRANTEE IN (CURRENT_USER, 'PUBLIC')";
	}

	/** Every script of the prediction service is in the R script repository: one row, else none. */
	public String getSQLForCheckRScript()
	{
		// A new script must be added to this array as well, or the check will not cover it. The
		// array holds 11 names.
		String[] strScripts = { "PRES_generateModel", "PRES_deleteModel", "PRES_getModel", "PRES_listModels",
			"PRES_predict", "PRES_evaluateModel", "PRES_attributeImportance", "PRES_basketDistribution",
			"PRES_associationRulesSummary", "PRES_filterAssociationRules", "PRES_crossValidateRegression" };
		StringBuilder oIn = new StringBuilder();
		for (String strScript : strScripts)
		{
			oIn.append(oIn.length() > 0 ? ", " : "").append(literal(strScript));
		}
		// Without GROUP BY, the aggregates form a single row, and HAVING keeps that row only when
		// all 11 names are found; e.g. with 10 present, no row comes back.
		return "SELECT COUNT(*), LISTAGG(NAME, ',') WITHIN GROUP (ORDER BY NAME) FROM RQSYS.RQ$SCRIPT WHERE NAME IN ("
			+ oIn + ") HAVING COUNT(*) = " + strScripts.length;
	}

	private static String getModelStoreName(String in_strModelName, String in_strModelVersion)
	{
		// E.g. SALES and 3 give PRES$SALES_rev3. Through string concatenation, a null name or
		// version is written as the text null.
		return c_strModelPrefix + in_strModelName + c_strModelRevision + in_strModelVersion;
	}

	private static BeamPersistence getPersistence()
	{
		// Builds a new client on every call; nothing is cached between lookups.
		return new BeamPersistenceClient().getEjbSession();
	}

	private static String getViewName(String in_strDataObjectName) throws Exception
	{
		return getPersistence().getDataObjectViewName(in_strDataObjectName);
	}

	/** The data object's own columns: a logical data object's view has only those, a stored one's also the system columns. */
	private static String selectAll(String in_strDataObjectName) throws Exception
	{
		StringBuilder oColumns = new StringBuilder();
		// For a logical data object, the column list stays empty and the query falls back to *.
		// The same happens for a stored object with no columns.
		if (!(ConfigSession.getService().findDataObjectByName(in_strDataObjectName) instanceof LogicalDataObject))
		{
			for (Column oColumn : getPersistence().getDataObjectByName(in_strDataObjectName).getColumns())
			{
				// Names are appended as they are, unquoted; e.g. ID and AMOUNT give SELECT ID,
				// AMOUNT FROM the view.
				oColumns.append(oColumns.length() > 0 ? ", " : "").append(oColumn.getName());
			}
		}
		return "SELECT " + (oColumns.length() > 0 ? oColumns : "*") + " FROM " + getViewName(in_strDataObjectName);
	}

	private static String tableEval(String in_strInputSql, String in_strParamSql, String in_strScript)
	{
		// Both the input query and the parameter query are passed as quoted literals, and 'XML'
		// names the output format.
		return "SELECT * FROM RQTABLEEVAL(" + literal(in_strInputSql) + ", " + literal(in_strParamSql) + ", 'XML', "
			+ literal(in_strScript) + ")";
	}

	private static String eval(String in_strParamSql, String in_strScript)
	{
		return "SELECT * FROM RQEVAL(" + (in_strParamSql == null ? "NULL" : literal(in_strParamSql)) + ", 'XML', "
			+ literal(in_strScript) + ")";
	}

	/** SELECT value "name", ... FROM DUAL from name/value pairs; numbers stay numbers, null values are left out. */
	private static String params(Object... in_oNamesAndValues)
	{
		StringBuilder oSql = new StringBuilder("SELECT ");
		// Names sit at even indexes, each followed by its value, so arguments must come in pairs.
		// E.g. (modelStore, PRES$M_rev1, topN, 5, item, null) gives SELECT 'PRES$M_rev1'
		// "modelStore", 5 "topN" FROM DUAL.
		for (int i = 0; i < in_oNamesAndValues.length; i += 2)
		{
			Object oValue = in_oNamesAndValues[i + 1];
			if (oValue != null)
			{
				// Testing the builder length rather than the index places the first comma
				// correctly even when the leading values are null.
				oSql.append(oSql.length() > 7 ? ", " : "");
				// Number covers both Double and Integer, so bounds and counts reach the script as
				// numbers; every other value is quoted through toString().
				oSql.append(oValue instanceof Number ? oValue.toString() : literal(oValue.toString()));
				oSql.append(' ').append(alias((String)in_oNamesAndValues[i]));
			}
		}
		return oSql.append(" FROM DUAL").toString();
	}

	private static String literal(String in_strValue)
	{
		// Doubling single quotes keeps a value inside one SQL literal; when literals are nested,
		// the quotes are doubled again at each level.
		return "'" + in_strValue.replace("'", "''") + "'";
	}

	private static String alias(String in_strName)
	{
		// Quoted aliases keep their exact case, so the script sees camelCase argument names such
		// as modelStore rather than upper-cased ones.
		return "\"" + in_strName.replace("\"", "\"\"") + "\"";
	}
}

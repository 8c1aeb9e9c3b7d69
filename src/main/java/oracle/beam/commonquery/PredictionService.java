/*
 * Declares a service for prediction models addressed by a name and a version string. A model is
 * first created from ModelArguments, and that same pair is then used to fetch, delete, evaluate,
 * apply or cross-validate it. predict works either on the rows a QueryModel selects, returning a
 * list, or on a single Row. The attribute-importance and basket methods take a data object name
 * directly instead of a model.
 */
package oracle.beam.commonquery;

import java.util.List;

import oracle.beam.commonquery.predict.model.AssocRulesFilterArguments;
import oracle.beam.commonquery.predict.model.AssociationRulesModel;
import oracle.beam.commonquery.predict.model.AssociationRulesSummary;
import oracle.beam.commonquery.predict.model.AttributeImportance;
import oracle.beam.commonquery.predict.model.BasketDistribution;
import oracle.beam.commonquery.predict.model.CrossValidateRegressionStats;
import oracle.beam.commonquery.predict.model.Model;
import oracle.beam.commonquery.predict.model.ModelArguments;
import oracle.beam.commonquery.predict.model.Prediction;
import oracle.beam.commonquery.predict.model.Row;

/**
 * Prediction models over data objects: make, keep and apply them, and the analyses around them.
 */
public interface PredictionService
{
	/** Statuses of getPredictionServiceStatus(). */
	Integer STATUS_OK = 0;
	/**
	 * Interface fields are implicitly public static final, and these are boxed Integer values, so
	 * compare a returned status with equals rather than with ==.
	 */
	Integer STATUS_ORE_NOT_INSTALLED = 1;
	Integer STATUS_RQROLE_NOT_GRANTED = 2;
	Integer STATUS_PRES_SCRIPTS_NOT_FOUND = 3;

	void generatePredictionModel(ModelArguments in_oModelArguments) throws Exception;

	void deletePredictionModel(String in_strModelName, String in_strModelVersion) throws Exception;

	Model getPredictionModel(String in_strModelName, String in_strModelVersion) throws Exception;

	/** Entries "name, version". */
	List<String> listAllPredictionModels() throws Exception;

	List<Prediction> predict(String in_strModelName, String in_strModelVersion, QueryModel in_oModel) throws Exception;

	Prediction predict(String in_strModelName, String in_strModelVersion, Row in_oInputData) throws Exception;

	Model evaluatePredictionModel(String in_strDataObjectName, String in_strModelName, String in_strModelVersion, String in_strTrueCategory) throws Exception;

	AttributeImportance getAttributeImportance(String in_strDataObjectName, String in_strFormula) throws Exception;

	BasketDistribution getBasketDistribution(String in_strDataObjectName, String in_strCaseIdColumn, String in_strItemIdColumn, Integer in_iTopN) throws Exception;

	/**
	 * Unlike every other method here it declares no checked exception, so a failed check has to
	 * surface as one of the STATUS_ codes above or as an unchecked exception.
	 */
	Integer getPredictionServiceStatus();

	AssociationRulesSummary getAssociationRulesSummary(String in_strModelName, String in_strModelVersion) throws Exception;

	AssociationRulesModel getFilteredAssociationRules(AssocRulesFilterArguments in_oFilterArguments) throws Exception;

	CrossValidateRegressionStats crossValidateRegressionModel(List<String> in_lstDataObjectNames, String in_strModelName, String in_strModelVersion) throws Exception;
}

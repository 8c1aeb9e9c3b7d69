/*
 * Tests the prediction service obtained from the common query service against three data objects
 * whose rows follow simple formulas, so every expected statistic can be worked out by hand. setUp
 * writes the definitions, inserts all rows in one batch, and generates the regression model
 * PredLine and the classification model PredKind. Several tests reuse those two models. Tests also
 * change RQSYS tables directly through execute() and undo the changes themselves. Other tests
 * create and delete their own models, or add the PredRules model.
 */
package oracle.beam.commonquery.predict.ore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.dse.StorageEngineFactory;
import oracle.beam.common.model.operations.Column;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.commonquery.CommonQueryService;
import oracle.beam.commonquery.PredictionService;
import oracle.beam.commonquery.predict.model.*;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.service.BeamServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Predictions on the ORE stand-in. PredPoints: Y = 2X + 1 (X = 1..6), KIND low (X <= 3) or high; PredShifted: Y = 2X + 2. */
public class PredictionServiceTest
{
	/**
	 * Taken from the query service in setUp; both statics are shared by all tests.
	 */
	private static PredictionService s_oService;
	private static CommonQueryService s_oQueryService;

	@BeforeClass
	public static void setUp() throws Exception
	{
		File oFile = File.createTempFile("preddefinitions", ".xml");
		oFile.deleteOnExit();
		Files.write(oFile.toPath(), ("<definitions><user name='predanalyst' roles='PredAnalyst'/>"
			+ "<grant roles='PredAnalyst' actions='SELECT' dataObjects='PredPoints'/>"
			+ "<dataObject name='PredPoints'><column name='X' type='INT'/><column name='Y' type='INT'/><column name='KIND' type='VARCHAR'/></dataObject>"
			+ "<dataObject name='PredShifted'><column name='X' type='INT'/><column name='Y' type='INT'/></dataObject>"
			+ "<dataObject name='PredBaskets'><column name='BASKET' type='INT'/><column name='ITEM' type='VARCHAR'/></dataObject>"
			+ "</definitions>").getBytes("UTF-8"));
		BeamServiceLocator.getInstance().setService("composerAPIService", new ConfigSession(oFile.getPath()));
		System.setProperty("beam.user", "predanalyst");
		// The capacity of 20 covers the 12 point rows and 7 basket rows.
		DataObjectOperations oOperations = new DataObjectOperations(20);
		for (int x = 1; x <= 6; x++)
		{
			// X = 1..6 gives Y = 3, 5, ..., 13 in PredPoints, with KIND low for X = 1, 2, 3, and Y
			// = 4, 6, ..., 14 in PredShifted.
			oOperations.add(insert("PredPoints", new IntegerColumn("X", x), new IntegerColumn("Y", 2 * x + 1), new StringColumn("KIND", x <= 3 ? "low" : "high")));
			oOperations.add(insert("PredShifted", new IntegerColumn("X", x), new IntegerColumn("Y", 2 * x + 2)));
		}
		// Each token is a basket digit followed by an item, giving baskets 1{a,b}, 2{a,b}, 3{a,c}
		// and 4{c}. Using charAt(0) - '0' limits basket numbers to one digit.
		for (String strItem : "1a 1b 2a 2b 3a 3c 4c".split(" "))
		{
			oOperations.add(insert("PredBaskets", new IntegerColumn("BASKET", strItem.charAt(0) - '0'), new StringColumn("ITEM", strItem.substring(1))));
		}
		new BeamPersistenceClient().getEjbSession().processDataObjectOperations(oOperations);
		s_oQueryService = (CommonQueryService)BeamServiceLocator.getInstance().getService("commonQueryService");
		s_oService = s_oQueryService.getPredictionService();
		// Generated once here and reused by the predict, evaluate and cross-validate tests.
		s_oService.generatePredictionModel(arguments("PredLine", "PredPoints", "Y ~ X", "regression"));
		s_oService.generatePredictionModel(arguments("PredKind", "PredPoints", "KIND ~ X", "classification"));
	}

	@AfterClass
	public static void tearDown()
	{
		System.clearProperty("beam.user");
		BeamServiceLocator.getInstance().setService("composerAPIService", null);
	}

	private static DataObjectInsertOperation insert(String in_strDataObject, Column... in_oColumns)
	{
		DataObjectInsertOperation oInsert = new DataObjectInsertOperation(in_strDataObject, false);
		for (Column oColumn : in_oColumns)
		{
			oInsert.addInsertColumn(oColumn);
		}
		return oInsert;
	}

	/**
	 * Every model gets version "1"; the type may be null, as for Pred_revenue below.
	 */
	private static ModelArguments arguments(String in_strName, String in_strDataObject, String in_strFormula, String in_strType)
	{
		ModelArguments oArguments = new ModelArguments();
		oArguments.setModelName(in_strName);
		oArguments.setModelVersion("1");
		oArguments.setDataObjectName(in_strDataObject);
		oArguments.setFormula(in_strFormula);
		oArguments.setModelType(in_strType);
		return oArguments;
	}

	/**
	 * Runs SQL straight on the storage engine with no bind values; the tests use it to change
	 * RQSYS tables and grant state.
	 */
	private static void execute(String in_strSql) throws Exception
	{
		StorageEngineFactory.getInstance().executeNonQuery(in_strSql, new Object[0]);
	}

	@Test
	public void statusTellsWhatOfOreIsMissing() throws Exception
	{
		assertEquals(PredictionService.STATUS_OK, s_oService.getPredictionServiceStatus());
		// Renaming the PRES_predict script makes the service report its scripts missing.
		execute("UPDATE RQSYS.RQ$SCRIPT SET NAME = 'PredictScriptOff' WHERE NAME = 'PRES_predict'");
		try
		{
			assertEquals(PredictionService.STATUS_PRES_SCRIPTS_NOT_FOUND, s_oService.getPredictionServiceStatus());
			execute("REVOKE RQROLE FROM PUBLIC");
			// With both the script renamed and the role revoked, the role status wins, so the role
			// is checked before the scripts.
			assertEquals(PredictionService.STATUS_RQROLE_NOT_GRANTED, s_oService.getPredictionServiceStatus());
		}
		finally
		{
			// Both changes are undone in finally so the status is OK again for the rest of the
			// class.
			execute("UPDATE RQSYS.RQ$SCRIPT SET NAME = 'PRES_predict' WHERE NAME = 'PredictScriptOff'");
			execute("GRANT RQROLE TO PUBLIC");
		}
		assertEquals(PredictionService.STATUS_OK, s_oService.getPredictionServiceStatus());
	}

	@Test
	public void modelsAreGeneratedListedReadAndDeleted() throws Exception
	{
		// The lowercase formula still yields coefficients keyed by the column name X.
		s_oService.generatePredictionModel(arguments("PredGenerated", "PredPoints", "y ~ x", "regression"));
		// The type is null and the formula uses "." for all other columns; the result is read back
		// below as a ClassificationModel over X and Y.
		s_oService.generatePredictionModel(arguments("Pred_revenue", "PredPoints", "KIND ~ .", null));
		// A datastore whose name does not follow the model naming is added to show that listing
		// skips it; it is deleted right after.
		execute("MERGE INTO RQSYS.RQ$DATASTORE KEY (DSNAME) VALUES ('PredOtherStore', '{}', CURRENT_TIMESTAMP)");
		List<String> lstModels = s_oService.listAllPredictionModels();
		// Entries are listed as "name, version".
		assertTrue(lstModels.toString(), lstModels.containsAll(Arrays.asList("PredGenerated, 1", "Pred_revenue, 1")));
		assertFalse(lstModels.toString().contains("PredOtherStore"));
		execute("DELETE FROM RQSYS.RQ$DATASTORE WHERE DSNAME = 'PredOtherStore'");

		RegressionModel oLine = (RegressionModel)s_oService.getPredictionModel("PredGenerated", "1");
		// Y = 2X + 1 holds exactly, so the fit gives slope 2, intercept 1 and R-squared 1.
		assertEquals(2.0, oLine.getCoefficients().get("X"), 1e-9);
		assertEquals(1.0, oLine.getCoefficients().get("(Intercept)"), 1e-9);
		assertEquals(1.0, oLine.getRsquared(), 1e-9);
		assertTrue(oLine.getImage().startsWith("<img src=\"data:image/png;base64"));
		ClassificationModel oKind = (ClassificationModel)s_oService.getPredictionModel("Pred_revenue", "1");
		assertEquals("[X, Y]", oKind.getGaussians().keySet().toString()); // the data object's columns, no system column
		assertEquals(3, (int)oKind.getClassCounts().get("low"));
		// The low class is X = 1, 2, 3, so its Gaussian for X has mean 2.
		assertEquals(2.0, oKind.getGaussians().get("X").get("low").get(0), 1e-9);

		s_oService.deletePredictionModel("PredGenerated", "1");
		s_oService.deletePredictionModel("Pred_revenue", "1");
		lstModels = s_oService.listAllPredictionModels();
		assertFalse(lstModels.contains("PredGenerated, 1") || lstModels.contains("Pred_revenue, 1"));
		try
		{
			s_oService.getPredictionModel("PredGenerated", "1");
			fail("a deleted model is read");
		}
		catch (Exception e)
		{
			// The error names the stored model as PRES$<name>_rev<version>.
			assertTrue(e.getMessage(), e.getMessage().contains("PRES$PredGenerated_rev1 does not exist"));
		}
	}

	@Test
	public void predictsEachRowOfAQueryAndOneRow() throws Exception
	{
		// The filter X > 4 leaves X = 5 and 6, sorted ascending, so PredLine gives 2 * 5 + 1 = 11
		// and 13.
		List<Prediction> lstPredictions = s_oService.predict("PredLine", "1", s_oQueryService.getQueryModelBuilder()
			.createModelFromModifier("<modifier dataObject='PredPoints'><select><field name='X'/></select>"
				+ "<filter><compare op='GT'><field name='X'/><const type='INTEGER'>4</const></compare></filter>"
				+ "<sorts><sort field='X' order='ASC'/></sorts></modifier>"));
		assertEquals(2, lstPredictions.size());
		assertEquals(11.0, Double.parseDouble((String)lstPredictions.get(0).getPredictionValue()), 1e-9);
		assertEquals(13.0, Double.parseDouble((String)lstPredictions.get(1).getPredictionValue()), 1e-9);
		assertEquals("6", lstPredictions.get(1).getRow().findSlotByName("X").getValue());

		Row oRow = new Row();
		oRow.getValues().add(new Slot("X", "10"));
		// A single row with X = 10 gives 2 * 10 + 1 = 21.
		assertEquals(21.0, Double.parseDouble((String)s_oService.predict("PredLine", "1", oRow).getPredictionValue()), 1e-9);
		Prediction oKind = s_oService.predict("PredKind", "1", oRow);
		assertEquals("high", oKind.getPredictionValue());
		// X = 10 lies far above every high row (X = 4..6), so the class probability is close to 1.
		assertTrue(oKind.getProbability().doubleValue() > 0.99);
	}

	@Test
	public void evaluatesOnTheRowsOfADataObject() throws Exception
	{
		// PredLine predicts 2X + 1 on rows where Y = 2X + 2, so each of the six residuals is 1. Y
		// runs 4..14 with mean 9, so the squared deviations sum to 2 * (25 + 9 + 1) = 70 and test
		// R-squared is 1 - 6/70.
		RegressionModel oLine = (RegressionModel)s_oService.evaluatePredictionModel("PredShifted", "PredLine", "1", null);
		assertEquals(1.0, oLine.getRootMeanSquaredError(), 1e-9); // every residual is 1
		assertEquals(1 - 6 / 70.0, oLine.getTestRsquared(), 1e-9); // total sum of squares of 2X + 2: 4 * 17.5
		assertTrue(oLine.getResidualVsFitted() != null && oLine.getCoefficientChart() != null);

		// "high" is passed as the positive class; the classes split cleanly at X = 3, so accuracy
		// and AUC are both 1 and all six rows fall on the diagonal.
		ClassificationModel oKind = (ClassificationModel)s_oService.evaluatePredictionModel("PredPoints", "PredKind", "1", "high");
		assertEquals(1.0, oKind.getAccuracy(), 1e-9);
		assertEquals(1.0, oKind.getAuc(), 1e-9);
		assertEquals("{high={high=3}, low={low=3}}", oKind.getConfusionCounts().toString());
		assertTrue(oKind.getConfusionMatrix() != null && oKind.getDoubleDensityPlot() != null && oKind.getRocCurve() != null);
	}

	@Test
	public void attributeImportanceAndBasketDistributionComeFromTheRows() throws Exception
	{
		// The lowercase formula is matched to the columns ITEM and BASKET; BASKET is the only
		// predictor, so it ranks 1.
		AttributeImportance oImportance = s_oService.getAttributeImportance("PredBaskets", "item ~ basket");
		assertEquals("BASKET", oImportance.getAttributes().get(0).getName());
		assertEquals(1, (int)oImportance.getAttributes().get(0).getRank());
		// items a a a b b c c, each basket in its own bin: (H(ITEM) - H(ITEM | BASKET)) / H(ITEM)
		double dH = -(3 / 7.0 * Math.log(3 / 7.0) + 4 / 7.0 * Math.log(2 / 7.0)), dHx = 6 / 7.0 * Math.log(2);
		// In nats, items a, b, c occur 3, 2 and 2 times out of 7, giving dH. Baskets 1 to 3 each
		// hold two different items, worth ln 2 with weight 2/7, and basket 4 holds one item, worth
		// 0, so dHx = 6/7 ln 2.
		assertEquals((dH - dHx) / dH, oImportance.getAttributes().get(0).getImportance(), 1e-9);

		// The 7 rows over 4 baskets give an average size of 1.75. Basket 4 has one item and the
		// other three have two, and the top two items are a with 3 and b with 2.
		BasketDistribution oBaskets = s_oService.getBasketDistribution("PredBaskets", "basket", "item", 2);
		assertEquals(4, (int)oBaskets.getNumberOfBaskets());
		assertEquals(1.75, oBaskets.getAverageBasketSize(), 1e-9);
		assertEquals("{a=3, b=2}", oBaskets.getTopItems().toString());
		assertEquals("{1=1, 2=3}", oBaskets.getBasketSizes().toString());
		assertTrue(oBaskets.getDensityPlot().startsWith("<img"));
	}

	@Test
	public void associationRulesAreSummedUpAndFiltered() throws Exception
	{
		ModelArguments oArguments = arguments("PredRules", "PredBaskets", "ITEM ~ BASKET", "association");
		oArguments.setCaseIdColumn("BASKET");
		oArguments.setItemIdColumn("ITEM");
		// With 4 baskets, a support of 0.25 means the pair appears together in at least one
		// basket; a confidence of 0.5 excludes a => c, which holds in only 1 of a's 3 baskets.
		oArguments.setMinSupport(0.25);
		oArguments.setMinConfidence(0.5);
		s_oService.generatePredictionModel(oArguments);
		// b => a (support 1/2, confidence 1, lift 4/3), a => b (1/2, 2/3, 4/3), c => a (1/4, 1/2, 2/3)
		AssociationRulesSummary oSummary = s_oService.getAssociationRulesSummary("PredRules", "1");
		assertEquals(3, (int)oSummary.getNumberOfRules());
		// The supports 0.5 + 0.5 + 0.25 = 1.25 are averaged over the three rules.
		assertEquals(1.25 / 3, oSummary.getAverageSupport(), 1e-9);
		assertEquals((1 + 2 / 3.0 + 0.5) / 3, oSummary.getAverageConfidence(), 1e-9);
		assertEquals(4 / 3.0, oSummary.getMaxLift(), 1e-9);

		AssocRulesFilterArguments oFilter = new AssocRulesFilterArguments();
		oFilter.setModelName("PredRules");
		oFilter.setModelVersion("1");
		// Confidence of at least 0.6 keeps b => a (1) and a => b (2/3); ordering by confidence
		// puts the higher one first.
		oFilter.setMinConfidence(0.6);
		oFilter.setOrderBy("confidence");
		List<AssociationRulesModel.Rule> lstRules = s_oService.getFilteredAssociationRules(oFilter).getRules();
		assertEquals(2, lstRules.size());
		assertEquals("[b] => a", lstRules.get(0).getAntecedent() + " => " + lstRules.get(0).getConsequent());
		assertEquals(2 / 3.0, lstRules.get(1).getConfidence(), 1e-9);
		oFilter.setMinConfidence(null);
		// With the confidence bound cleared, only rules that involve item c remain, which leaves c
		// => a with lift 2/3.
		oFilter.setItem("c");
		lstRules = s_oService.getFilteredAssociationRules(oFilter).getRules();
		assertEquals(1, lstRules.size());
		assertEquals(2 / 3.0, lstRules.get(0).getLift(), 1e-9);
	}

	@Test
	public void crossValidationGivesTheErrorsOnEachDataObject() throws Exception
	{
		// Stats come back in the order the data objects are passed. PredPoints fits exactly (error
		// 0) and PredShifted is off by 1 on each row, so the mean error is 0.5 and the mean
		// R-squared averages 1 and 1 - 6/70.
		CrossValidateRegressionStats oStats = s_oService.crossValidateRegressionModel(Arrays.asList("PredPoints", "PredShifted"), "PredLine", "1");
		assertEquals(0.0, oStats.getDataObjectStats().get(0).getRootMeanSquaredError(), 1e-9);
		assertEquals(1.0, oStats.getDataObjectStats().get(1).getRootMeanSquaredError(), 1e-9);
		assertEquals(0.5, oStats.getMeanRootMeanSquaredError(), 1e-9);
		assertEquals((1 + 1 - 6 / 70.0) / 2, oStats.getMeanRsquared(), 1e-9);
	}
}

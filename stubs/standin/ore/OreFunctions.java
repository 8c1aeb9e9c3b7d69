// Stand-in for Oracle R Enterprise (ORE) inside the Oracle database: the embedded R execution table functions
// RQEVAL/RQTABLEEVAL, the R script repository RQSYS.RQ$SCRIPT, datastores (RQSYS.RQ$DATASTORE) and RQROLE; not the
// vendor's code. The prediction service's "R scripts" are the Java methods below that the repository names. They
// compute plain models from the rows given (least squares, naive Bayes, baskets and association rules) and answer
// ORE's XML: <root><R-data><frame_obj><ROW-frame_obj><column>value</column>...</ROW-frame_obj>...</frame_obj>
// </R-data><images><image>base64 PNG</image>...</images></root>; JSON results come in one row's column "result".
package standin.ore;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;
import org.h2.tools.SimpleResultSet;

public class OreFunctions
{
	private static final ObjectMapper s_oMapper = new ObjectMapper();
	private static final String[] c_strScripts = { "generateModel", "deleteModel", "getModel", "listModels", "predict",
		"evaluateModel", "attributeImportance", "basketDistribution", "associationRulesSummary",
		"filterAssociationRules", "crossValidateRegression" };
	private static final String c_strIntercept = "(Intercept)";
	private static final Color[] c_oColors = { new Color(0x1f77b4), new Color(0xd62728), new Color(0x2ca02c) };

	/** Installs ORE in a database: the RQSYS schema and its tables, the scripts, RQROLE (to PUBLIC) and the functions. */
	public static void register(Connection in_oConnection) throws SQLException
	{
		try (Statement oStatement = in_oConnection.createStatement())
		{
			oStatement.execute("CREATE SCHEMA IF NOT EXISTS RQSYS");
			oStatement.execute("CREATE TABLE IF NOT EXISTS RQSYS.RQ$SCRIPT (NAME VARCHAR(128) PRIMARY KEY, SCRIPT CLOB)");
			oStatement.execute("CREATE TABLE IF NOT EXISTS RQSYS.RQ$DATASTORE (DSNAME VARCHAR(128) PRIMARY KEY, OBJ CLOB, CDATE TIMESTAMP)");
			for (String strScript : c_strScripts)
			{
				oStatement.execute("MERGE INTO RQSYS.RQ$SCRIPT KEY (NAME) VALUES ('PRES_" + strScript + "', '" + strScript + "')");
			}
			oStatement.execute("CREATE ROLE IF NOT EXISTS RQROLE");
			try (ResultSet oGrant = oStatement.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.RIGHTS WHERE GRANTEDROLE = 'RQROLE' AND GRANTEE = 'PUBLIC'"))
			{
				if (!oGrant.next())
				{
					oStatement.execute("GRANT RQROLE TO PUBLIC");
				}
			}
			oStatement.execute("CREATE ALIAS IF NOT EXISTS RQEVAL FOR \"standin.ore.OreFunctions.rqEval\"");
			oStatement.execute("CREATE ALIAS IF NOT EXISTS RQTABLEEVAL FOR \"standin.ore.OreFunctions.rqTableEval\"");
		}
	}

	/** RQEVAL(parameter SQL or NULL, 'XML', script name): runs a script without input rows. */
	public static ResultSet rqEval(Connection in_oConnection, String in_strParamSql, String in_strOutFormat, String in_strScript) throws SQLException
	{
		return rqTableEval(in_oConnection, null, in_strParamSql, in_strOutFormat, in_strScript);
	}

	/** RQTABLEEVAL(input SQL, parameter SQL or NULL, 'XML', script name): runs a script on the input SQL's rows. */
	public static ResultSet rqTableEval(Connection in_oConnection, String in_strInputSql, String in_strParamSql, String in_strOutFormat, String in_strScript) throws SQLException
	{
		SimpleResultSet oResult = new SimpleResultSet();
		oResult.addColumn("NAME", Types.VARCHAR, 4000, 0);
		oResult.addColumn("VALUE", Types.CLOB, 0, 0);
		if ("jdbc:columnlist:connection".equals(in_oConnection.getMetaData().getURL()))
		{
			return oResult; // H2 only asks for the columns
		}
		if (!"XML".equalsIgnoreCase(in_strOutFormat))
		{
			throw new SQLException("ORE: output format " + in_strOutFormat + " is not supported (only XML)");
		}
		String strMethod = null;
		try (PreparedStatement oStatement = in_oConnection.prepareStatement("SELECT SCRIPT FROM RQSYS.RQ$SCRIPT WHERE NAME = ?"))
		{
			oStatement.setString(1, in_strScript);
			try (ResultSet oScript = oStatement.executeQuery())
			{
				if (!oScript.next())
				{
					throw new SQLException("ORE: script " + in_strScript + " does not exist in the R script repository");
				}
				strMethod = oScript.getString(1);
			}
		}
		List<Map<String, Object>> oRows = in_strInputSql == null ? null : read(in_oConnection, in_strInputSql);
		List<Map<String, Object>> oArgs = in_strParamSql == null ? null : read(in_oConnection, in_strParamSql);
		try
		{
			oResult.addRow(null, OreFunctions.class.getDeclaredMethod(strMethod, Connection.class, List.class, Map.class)
				.invoke(null, in_oConnection, oRows, oArgs == null || oArgs.isEmpty() ? new HashMap<String, Object>() : oArgs.get(0)));
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause() instanceof SQLException ? (SQLException)e.getCause() : new SQLException("ORE: script " + in_strScript + " failed: " + e.getCause(), e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new SQLException("ORE: script " + in_strScript + " cannot run", e);
		}
		return oResult;
	}

	// ---- the scripts: (connection, input rows or null, arguments) -> XML

	static String generateModel(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		String strType = in_oArgs.get("modelType") == null ? null : in_oArgs.get("modelType").toString().toLowerCase();
		Map<String, Object> oModel;
		if ("association".equals(strType))
		{
			oModel = associationRules(in_oRows, in_oArgs);
		}
		else
		{
			List<String> oTerms = formula(in_oArgs, in_oRows);
			String strTarget = oTerms.remove(0);
			if (strType == null)
			{
				strType = isNumeric(in_oRows, strTarget) ? "regression" : "classification";
			}
			if ("regression".equals(strType))
			{
				oModel = regression(in_oRows, strTarget, oTerms);
			}
			else if ("classification".equals(strType))
			{
				oModel = naiveBayes(in_oRows, strTarget, oTerms);
			}
			else
			{
				throw new SQLException("ORE: unknown model type " + strType);
			}
			oModel.put("formula", in_oArgs.get("formula"));
			oModel.put("targetColumn", strTarget);
			oModel.put("predictors", oTerms);
		}
		oModel.put("modelName", in_oArgs.get("modelName"));
		oModel.put("modelVersion", in_oArgs.get("modelVersion"));
		oModel.put("dataObjectName", in_oArgs.get("dataObjectName"));
		oModel.put("numberOfRows", in_oRows.size());
		try (PreparedStatement oStatement = in_oConnection.prepareStatement("MERGE INTO RQSYS.RQ$DATASTORE KEY (DSNAME) VALUES (?, ?, CURRENT_TIMESTAMP)"))
		{
			oStatement.setString(1, arg(in_oArgs, "modelStore"));
			oStatement.setString(2, s_oMapper.writeValueAsString(oModel));
			oStatement.executeUpdate();
		}
		return result(oModel);
	}

	static String deleteModel(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		try (PreparedStatement oStatement = in_oConnection.prepareStatement("DELETE FROM RQSYS.RQ$DATASTORE WHERE DSNAME = ?"))
		{
			oStatement.setString(1, arg(in_oArgs, "modelStore"));
			return result(oStatement.executeUpdate() > 0);
		}
	}

	static String getModel(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		Map<String, Object> oModel = load(in_oConnection, in_oArgs);
		String strImage;
		if ("regression".equals(oModel.get("modelType")))
		{
			strImage = bars("Coefficients", map(oModel, "coefficients"));
		}
		else if ("classification".equals(oModel.get("modelType")))
		{
			strImage = bars("Rows per class", map(oModel, "classCounts"));
		}
		else
		{
			List<double[]> oPoints = new ArrayList<double[]>();
			for (Map<String, Object> oRule : rules(oModel))
			{
				oPoints.add(new double[] { num(oRule.get("support")), num(oRule.get("confidence")) });
			}
			strImage = lines("Rules: support (x) and confidence (y)", true, oPoints);
		}
		return result(oModel, strImage);
	}

	static String listModels(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		return frame(read(in_oConnection, "SELECT DSNAME \"dsname\" FROM RQSYS.RQ$DATASTORE ORDER BY DSNAME"));
	}

	static String predict(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		Map<String, Object> oModel = load(in_oConnection, in_oArgs);
		List<Map<String, Object>> oResult = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> oRow : in_oRows)
		{
			Map<String, Object> oOut = new LinkedHashMap<String, Object>(oRow);
			if ("regression".equals(oModel.get("modelType")))
			{
				oOut.put("PREDICTION", predictRegression(oModel, oRow));
			}
			else
			{
				Map<String, Double> oPosterior = classify(oModel, oRow);
				String strBest = best(oPosterior);
				oOut.put("PREDICTION", strBest);
				oOut.put("PROBABILITY", oPosterior.get(strBest));
			}
			oResult.add(oOut);
		}
		return frame(oResult);
	}

	static String evaluateModel(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		Map<String, Object> oModel = load(in_oConnection, in_oArgs);
		String strTarget = (String)oModel.get("targetColumn");
		if ("regression".equals(oModel.get("modelType")))
		{
			List<double[]> oFitted = new ArrayList<double[]>();
			Map<String, Object> oErrors = regressionErrors(oModel, in_oRows, oFitted);
			oModel.put("testRows", oErrors.get("rows"));
			oModel.put("rootMeanSquaredError", oErrors.get("rootMeanSquaredError"));
			oModel.put("meanAbsoluteError", oErrors.get("meanAbsoluteError"));
			oModel.put("testRsquared", oErrors.get("rsquared"));
			return result(oModel, lines("Residuals (y) vs fitted (x)", true, oFitted), bars("Coefficients", map(oModel, "coefficients")));
		}
		Map<String, Integer> oClasses = map(oModel, "classCounts");
		String strTrue = in_oArgs.get("trueCategory") != null ? in_oArgs.get("trueCategory").toString() : oClasses.keySet().iterator().next();
		Map<String, Map<String, Integer>> oConfusion = new TreeMap<String, Map<String, Integer>>();
		List<double[]> oScores = new ArrayList<double[]>(); // P(true category), 1 if actually that category
		int iRows = 0, iCorrect = 0, iTruePos = 0, iFalsePos = 0, iFalseNeg = 0, iTrueNeg = 0;
		for (Map<String, Object> oRow : in_oRows)
		{
			if (value(oRow, strTarget) == null)
			{
				continue;
			}
			String strActual = oRow.get(strTarget).toString();
			Map<String, Double> oPosterior = classify(oModel, oRow);
			String strPredicted = best(oPosterior);
			oConfusion.computeIfAbsent(strActual, k -> new TreeMap<String, Integer>()).merge(strPredicted, 1, Integer::sum);
			iRows++;
			iCorrect += strActual.equals(strPredicted) ? 1 : 0;
			boolean bActual = strActual.equals(strTrue), bPredicted = strPredicted.equals(strTrue);
			iTruePos += bActual && bPredicted ? 1 : 0;
			iFalsePos += !bActual && bPredicted ? 1 : 0;
			iFalseNeg += bActual && !bPredicted ? 1 : 0;
			iTrueNeg += !bActual && !bPredicted ? 1 : 0;
			oScores.add(new double[] { oPosterior.getOrDefault(strTrue, 0d), bActual ? 1 : 0 });
		}
		if (iRows == 0)
		{
			throw new SQLException("ORE: no row has a value of " + strTarget);
		}
		oModel.put("testRows", iRows);
		oModel.put("accuracy", ratio(iCorrect, iRows));
		oModel.put("trueCategory", strTrue);
		oModel.put("precision", ratio(iTruePos, iTruePos + iFalsePos));
		oModel.put("recall", ratio(iTruePos, iTruePos + iFalseNeg));
		oModel.put("specificity", ratio(iTrueNeg, iTrueNeg + iFalsePos));
		oModel.put("confusionCounts", oConfusion);
		// ROC: thresholds from the highest score down; AUC by the trapezoid rule (ties count half)
		oScores.sort((a, b) -> Double.compare(b[0], a[0]));
		int iPos = iTruePos + iFalseNeg, iNeg = iRows - iPos;
		List<double[]> oRoc = new ArrayList<double[]>(Collections.singletonList(new double[2]));
		double[] oDensityPos = new double[10], oDensityNeg = new double[10];
		double dTp = 0, dFp = 0, dAuc = 0;
		for (int i = 0; i < oScores.size(); i++)
		{
			double[] oScore = oScores.get(i);
			(oScore[1] == 1 ? oDensityPos : oDensityNeg)[Math.min(9, (int)(oScore[0] * 10))]++;
			dTp += oScore[1];
			dFp += 1 - oScore[1];
			if (i + 1 == oScores.size() || oScores.get(i + 1)[0] != oScore[0])
			{
				double[] oLast = oRoc.get(oRoc.size() - 1);
				double[] oPoint = { iNeg == 0 ? 0 : dFp / iNeg, iPos == 0 ? 0 : dTp / iPos };
				dAuc += (oPoint[0] - oLast[0]) * (oPoint[1] + oLast[1]) / 2;
				oRoc.add(oPoint);
			}
		}
		oModel.put("auc", iPos == 0 || iNeg == 0 ? null : dAuc);
		List<double[]> oPosLine = new ArrayList<double[]>(), oNegLine = new ArrayList<double[]>();
		for (int i = 0; i < 10; i++)
		{
			oPosLine.add(new double[] { i / 10d + 0.05, iPos == 0 ? 0 : oDensityPos[i] / iPos });
			oNegLine.add(new double[] { i / 10d + 0.05, iNeg == 0 ? 0 : oDensityNeg[i] / iNeg });
		}
		return result(oModel, grid("Confusion matrix (rows: actual, columns: predicted)", oConfusion, new ArrayList<String>(oClasses.keySet())),
			lines("Share of rows by P(" + strTrue + "): " + strTrue + " (blue), others (red)", false, oPosLine, oNegLine),
			lines("ROC curve for " + strTrue + ": true (y) vs false (x) positive rate", false, oRoc));
	}

	static String attributeImportance(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		List<String> oTerms = formula(in_oArgs, in_oRows);
		List<String> oTarget = discretize(in_oRows, oTerms.get(0));
		List<Map<String, Object>> oRanks = new ArrayList<Map<String, Object>>();
		for (String strColumn : oTerms.subList(1, oTerms.size()))
		{
			List<String> oValues = discretize(in_oRows, strColumn);
			Map<String, Integer> oT = new HashMap<String, Integer>(), oX = new HashMap<String, Integer>(), oTX = new HashMap<String, Integer>();
			int iN = 0;
			for (int i = 0; i < oTarget.size(); i++)
			{
				if (oTarget.get(i) != null && oValues.get(i) != null)
				{
					iN++;
					oT.merge(oTarget.get(i), 1, Integer::sum);
					oX.merge(oValues.get(i), 1, Integer::sum);
					oTX.merge(oTarget.get(i) + "\u0000" + oValues.get(i), 1, Integer::sum);
				}
			}
			// uncertainty coefficient: (H(T) - H(T|X)) / H(T), H(T|X) = H(T,X) - H(X)
			double dHt = entropy(oT, iN), dGain = dHt - (entropy(oTX, iN) - entropy(oX, iN));
			Map<String, Object> oRank = new LinkedHashMap<String, Object>();
			oRank.put("name", strColumn);
			oRank.put("importance", dHt <= 0 ? 0d : Math.max(0, dGain / dHt));
			oRanks.add(oRank);
		}
		oRanks.sort((a, b) -> Double.compare(num(b.get("importance")), num(a.get("importance"))));
		for (int i = 0; i < oRanks.size(); i++)
		{
			oRanks.get(i).put("rank", i + 1);
		}
		return frame(oRanks);
	}

	static String basketDistribution(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		Map<String, Set<String>> oBaskets = baskets(in_oRows, in_oArgs);
		Map<String, Integer> oItems = new TreeMap<String, Integer>();
		Map<Integer, Integer> oSizes = new TreeMap<Integer, Integer>();
		int iItems = 0;
		for (Set<String> oBasket : oBaskets.values())
		{
			oBasket.forEach(s -> oItems.merge(s, 1, Integer::sum));
			oSizes.merge(oBasket.size(), 1, Integer::sum);
			iItems += oBasket.size();
		}
		List<Map.Entry<String, Integer>> oTop = new ArrayList<Map.Entry<String, Integer>>(oItems.entrySet());
		oTop.sort((a, b) -> b.getValue() - a.getValue());
		int iTopN = in_oArgs.get("topN") == null ? 10 : (int)num(in_oArgs.get("topN"));
		Map<String, Integer> oTopItems = new LinkedHashMap<String, Integer>();
		oTop.subList(0, Math.min(iTopN, oTop.size())).forEach(e -> oTopItems.put(e.getKey(), e.getValue()));
		Map<String, Integer> oSizeCounts = new LinkedHashMap<String, Integer>();
		oSizes.forEach((k, v) -> oSizeCounts.put(k.toString(), v));
		Map<String, Object> oResult = new LinkedHashMap<String, Object>();
		oResult.put("numberOfBaskets", oBaskets.size());
		oResult.put("numberOfItems", oItems.size());
		oResult.put("averageBasketSize", ratio(iItems, oBaskets.size()));
		oResult.put("maxBasketSize", oSizes.isEmpty() ? 0 : ((TreeMap<Integer, Integer>)oSizes).lastKey());
		oResult.put("topItems", oTopItems);
		oResult.put("basketSizes", oSizeCounts);
		return result(oResult, bars("Baskets by number of items", oSizeCounts));
	}

	static String associationRulesSummary(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		Map<String, Object> oModel = load(in_oConnection, in_oArgs);
		List<Map<String, Object>> oRules = rules(oModel);
		double dSupport = 0, dConfidence = 0, dLift = 0, dMaxLift = 0;
		Map<Integer, Integer> oLengths = new TreeMap<Integer, Integer>();
		for (Map<String, Object> oRule : oRules)
		{
			dSupport += num(oRule.get("support"));
			dConfidence += num(oRule.get("confidence"));
			dLift += num(oRule.get("lift"));
			dMaxLift = Math.max(dMaxLift, num(oRule.get("lift")));
			oLengths.merge(((List<?>)oRule.get("antecedent")).size() + 1, 1, Integer::sum);
		}
		Map<String, Object> oSummary = new LinkedHashMap<String, Object>();
		for (String strKey : new String[] { "modelName", "modelVersion", "numberOfTransactions", "numberOfItems", "minSupport", "minConfidence" })
		{
			oSummary.put(strKey, oModel.get(strKey));
		}
		oSummary.put("numberOfRules", oRules.size());
		oSummary.put("averageSupport", ratio(dSupport, oRules.size()));
		oSummary.put("averageConfidence", ratio(dConfidence, oRules.size()));
		oSummary.put("averageLift", ratio(dLift, oRules.size()));
		oSummary.put("maxLift", oRules.isEmpty() ? null : dMaxLift);
		Map<String, Integer> oLengthCounts = new LinkedHashMap<String, Integer>();
		oLengths.forEach((k, v) -> oLengthCounts.put(k.toString(), v));
		oSummary.put("ruleLengths", oLengthCounts);
		return result(oSummary);
	}

	static String filterAssociationRules(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		Map<String, Object> oModel = load(in_oConnection, in_oArgs);
		String strItem = in_oArgs.get("item") == null ? null : in_oArgs.get("item").toString();
		String strOrder = in_oArgs.get("orderBy") == null ? "lift" : in_oArgs.get("orderBy").toString().toLowerCase();
		if (!Arrays.asList("support", "confidence", "lift").contains(strOrder))
		{
			throw new SQLException("ORE: rules can be ordered by support, confidence or lift, not " + strOrder);
		}
		List<Map<String, Object>> oRules = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> oRule : rules(oModel))
		{
			if (num(oRule.get("support")) >= argNum(in_oArgs, "minSupport", 0) && num(oRule.get("confidence")) >= argNum(in_oArgs, "minConfidence", 0)
				&& num(oRule.get("lift")) >= argNum(in_oArgs, "minLift", 0)
				&& (strItem == null || strItem.equals(oRule.get("consequent")) || ((List<?>)oRule.get("antecedent")).contains(strItem)))
			{
				oRules.add(oRule);
			}
		}
		oRules.sort((a, b) -> Double.compare(num(b.get(strOrder)), num(a.get(strOrder))));
		oModel.put("rules", oRules.subList(0, Math.min(oRules.size(), (int)argNum(in_oArgs, "topN", oRules.size()))));
		return result(oModel);
	}

	static String crossValidateRegression(Connection in_oConnection, List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws Exception
	{
		Map<String, Object> oModel = load(in_oConnection, in_oArgs);
		if (!"regression".equals(oModel.get("modelType")))
		{
			throw new SQLException("ORE: " + arg(in_oArgs, "modelStore") + " is not a regression model");
		}
		String[] strNames = arg(in_oArgs, "dataObjectNames").split(","), strViews = arg(in_oArgs, "dataObjectViews").split(",");
		List<Map<String, Object>> oStats = new ArrayList<Map<String, Object>>();
		double[] dSums = new double[3];
		for (int i = 0; i < strNames.length; i++)
		{
			Map<String, Object> oErrors = regressionErrors(oModel, read(in_oConnection, "SELECT * FROM " + strViews[i]), null);
			oErrors.put("dataObjectName", strNames[i]);
			oStats.add(oErrors);
			dSums[0] += num(oErrors.get("rootMeanSquaredError"));
			dSums[1] += num(oErrors.get("meanAbsoluteError"));
			dSums[2] += oErrors.get("rsquared") == null ? Double.NaN : num(oErrors.get("rsquared"));
		}
		Map<String, Object> oResult = new LinkedHashMap<String, Object>();
		oResult.put("modelName", oModel.get("modelName"));
		oResult.put("modelVersion", oModel.get("modelVersion"));
		oResult.put("dataObjectStats", oStats);
		oResult.put("meanRootMeanSquaredError", dSums[0] / strNames.length);
		oResult.put("meanAbsoluteError", dSums[1] / strNames.length);
		oResult.put("meanRsquared", Double.isNaN(dSums[2]) ? null : dSums[2] / strNames.length);
		return result(oResult);
	}

	// ---- models

	private static Map<String, Object> regression(List<Map<String, Object>> in_oRows, String in_strTarget, List<String> in_oPredictors) throws SQLException
	{
		Map<String, List<String>> oLevels = new LinkedHashMap<String, List<String>>();
		List<String> oTerms = new ArrayList<String>(Collections.singletonList(c_strIntercept));
		for (String strColumn : in_oPredictors)
		{
			if (isNumeric(in_oRows, strColumn))
			{
				oTerms.add(strColumn);
				continue;
			}
			TreeSet<String> oValues = new TreeSet<String>();
			in_oRows.stream().filter(r -> r.get(strColumn) != null).forEach(r -> oValues.add(r.get(strColumn).toString()));
			oLevels.put(strColumn, new ArrayList<String>(oValues));
			oValues.stream().skip(1).forEach(s -> oTerms.add(strColumn + s)); // the first level is the baseline
		}
		int iK = oTerms.size(), iN = 0;
		double[][] oXtX = new double[iK][iK];
		double[] oXtY = new double[iK];
		for (Map<String, Object> oRow : in_oRows)
		{
			double[] oX = new double[iK];
			oX[0] = 1;
			int iTerm = 1;
			boolean bComplete = value(oRow, in_strTarget) != null;
			for (String strColumn : in_oPredictors)
			{
				bComplete &= oRow.get(strColumn) != null;
				if (!bComplete)
				{
					break;
				}
				if (oLevels.containsKey(strColumn))
				{
					List<String> oColumnLevels = oLevels.get(strColumn);
					for (int j = 1; j < oColumnLevels.size(); j++)
					{
						oX[iTerm++] = oColumnLevels.get(j).equals(oRow.get(strColumn).toString()) ? 1 : 0;
					}
				}
				else
				{
					oX[iTerm++] = num(oRow.get(strColumn));
				}
			}
			if (bComplete) // rows with a missing value are left out, as R's na.omit
			{
				double dY = num(oRow.get(in_strTarget));
				for (int i = 0; i < iK; i++)
				{
					oXtY[i] += oX[i] * dY;
					for (int j = 0; j < iK; j++)
					{
						oXtX[i][j] += oX[i] * oX[j];
					}
				}
				iN++;
			}
		}
		if (iN <= iK)
		{
			throw new SQLException("ORE: " + iN + " complete rows are too few to fit " + iK + " coefficients");
		}
		double[][] oInverse = invert(oXtX);
		double[] oBeta = new double[iK];
		for (int i = 0; i < iK; i++)
		{
			for (int j = 0; j < iK; j++)
			{
				oBeta[i] += oInverse[i][j] * oXtY[j];
			}
		}
		Map<String, Double> oCoefficients = new LinkedHashMap<String, Double>(), oErrors = new LinkedHashMap<String, Double>();
		for (int i = 0; i < iK; i++)
		{
			oCoefficients.put(oTerms.get(i), oBeta[i]);
		}
		Map<String, Object> oModel = newModel("regression");
		oModel.put("targetColumn", in_strTarget);
		oModel.put("predictors", in_oPredictors);
		oModel.put("coefficients", oCoefficients);
		oModel.put("levels", oLevels);
		// the fit on the rows it was made from: residual sum of squares = n * RMSE^2
		Map<String, Object> oFit = regressionErrors(oModel, in_oRows, null);
		Double oRsquared = (Double)oFit.get("rsquared");
		double dSigma = Math.sqrt(num(oFit.get("rows")) * Math.pow(num(oFit.get("rootMeanSquaredError")), 2) / (iN - iK));
		for (int i = 0; i < iK; i++)
		{
			oErrors.put(oTerms.get(i), dSigma * Math.sqrt(Math.max(0, oInverse[i][i])));
		}
		oModel.put("standardErrors", oErrors);
		oModel.put("rsquared", oRsquared);
		oModel.put("adjustedRsquared", oRsquared == null ? null : 1 - (1 - oRsquared) * (iN - 1) / (iN - iK));
		oModel.put("residualStandardError", dSigma);
		oModel.put("degreesOfFreedom", iN - iK);
		return oModel;
	}

	/** Gauss-Jordan with partial pivoting. */
	private static double[][] invert(double[][] in_oMatrix) throws SQLException
	{
		int iN = in_oMatrix.length;
		double[][] oWork = new double[iN][2 * iN];
		double dScale = 0;
		for (int i = 0; i < iN; i++)
		{
			System.arraycopy(in_oMatrix[i], 0, oWork[i], 0, iN);
			oWork[i][iN + i] = 1;
			dScale = Math.max(dScale, Math.abs(in_oMatrix[i][i]));
		}
		for (int c = 0; c < iN; c++)
		{
			int iPivot = c;
			for (int r = c + 1; r < iN; r++)
			{
				iPivot = Math.abs(oWork[r][c]) > Math.abs(oWork[iPivot][c]) ? r : iPivot;
			}
			if (Math.abs(oWork[iPivot][c]) <= 1e-12 * dScale)
			{
				throw new SQLException("ORE: singular fit, a term is a combination of the others");
			}
			double[] oRow = oWork[iPivot];
			oWork[iPivot] = oWork[c];
			oWork[c] = oRow;
			double dPivot = oRow[c];
			for (int j = 0; j < 2 * iN; j++)
			{
				oRow[j] /= dPivot;
			}
			for (int r = 0; r < iN; r++)
			{
				double dFactor = oWork[r][c];
				for (int j = 0; r != c && j < 2 * iN; j++)
				{
					oWork[r][j] -= dFactor * oRow[j];
				}
			}
		}
		double[][] oInverse = new double[iN][];
		for (int i = 0; i < iN; i++)
		{
			oInverse[i] = Arrays.copyOfRange(oWork[i], iN, 2 * iN);
		}
		return oInverse;
	}

	/** The model's value for a row, or null when a predictor has no value. */
	private static Double predictRegression(Map<String, Object> in_oModel, Map<String, Object> in_oRow) throws SQLException
	{
		Map<String, Number> oCoefficients = map(in_oModel, "coefficients");
		Map<String, List<String>> oLevels = map(in_oModel, "levels");
		double dValue = num(oCoefficients.get(c_strIntercept));
		for (String strColumn : list(in_oModel, "predictors"))
		{
			Object oValue = value(in_oRow, strColumn);
			if (oValue == null)
			{
				return null;
			}
			if (!oLevels.containsKey(strColumn))
			{
				dValue += num(oCoefficients.get(strColumn)) * num(oValue);
			}
			else if (!oLevels.get(strColumn).contains(oValue.toString()))
			{
				throw new SQLException("ORE: " + strColumn + " has the new level " + oValue);
			}
			else if (oCoefficients.containsKey(strColumn + oValue))
			{
				dValue += num(oCoefficients.get(strColumn + oValue));
			}
		}
		return dValue;
	}

	/** rows, rootMeanSquaredError, meanAbsoluteError, rsquared of the model on rows; (fitted, residual) pairs into io_oFitted. */
	private static Map<String, Object> regressionErrors(Map<String, Object> in_oModel, List<Map<String, Object>> in_oRows, List<double[]> io_oFitted) throws SQLException
	{
		String strTarget = (String)in_oModel.get("targetColumn");
		List<double[]> oPairs = new ArrayList<double[]>();
		for (Map<String, Object> oRow : in_oRows)
		{
			Double oFit = predictRegression(in_oModel, oRow);
			if (oFit != null && value(oRow, strTarget) != null)
			{
				oPairs.add(new double[] { oFit, num(oRow.get(strTarget)) - oFit, num(oRow.get(strTarget)) });
			}
		}
		if (oPairs.isEmpty())
		{
			throw new SQLException("ORE: no row has values of " + strTarget + " and every predictor");
		}
		double dMean = oPairs.stream().mapToDouble(p -> p[2]).average().getAsDouble(), dSse = 0, dAbs = 0, dTss = 0;
		for (double[] oPair : oPairs)
		{
			dSse += oPair[1] * oPair[1];
			dAbs += Math.abs(oPair[1]);
			dTss += (oPair[2] - dMean) * (oPair[2] - dMean);
		}
		if (io_oFitted != null)
		{
			io_oFitted.addAll(oPairs);
		}
		Map<String, Object> oErrors = new LinkedHashMap<String, Object>();
		oErrors.put("rows", oPairs.size());
		oErrors.put("rootMeanSquaredError", Math.sqrt(dSse / oPairs.size()));
		oErrors.put("meanAbsoluteError", dAbs / oPairs.size());
		oErrors.put("rsquared", dTss == 0 ? null : 1 - dSse / dTss);
		return oErrors;
	}

	private static Map<String, Object> naiveBayes(List<Map<String, Object>> in_oRows, String in_strTarget, List<String> in_oPredictors) throws SQLException
	{
		Map<String, Integer> oClasses = new TreeMap<String, Integer>();
		Map<String, Map<String, List<Double>>> oGaussians = new LinkedHashMap<String, Map<String, List<Double>>>();
		Map<String, Map<String, Map<String, Integer>>> oValueCounts = new LinkedHashMap<String, Map<String, Map<String, Integer>>>();
		for (Map<String, Object> oRow : in_oRows)
		{
			if (value(oRow, in_strTarget) != null)
			{
				oClasses.merge(oRow.get(in_strTarget).toString(), 1, Integer::sum);
			}
		}
		if (oClasses.isEmpty())
		{
			throw new SQLException("ORE: no row has a value of " + in_strTarget);
		}
		for (String strColumn : in_oPredictors)
		{
			boolean bNumeric = isNumeric(in_oRows, strColumn);
			for (String strClass : oClasses.keySet())
			{
				List<Object> oValues = new ArrayList<Object>();
				for (Map<String, Object> oRow : in_oRows)
				{
					if (oRow.get(in_strTarget) != null && strClass.equals(oRow.get(in_strTarget).toString()) && oRow.get(strColumn) != null)
					{
						oValues.add(oRow.get(strColumn));
					}
				}
				if (bNumeric)
				{
					double dMean = oValues.stream().mapToDouble(OreFunctions::num).average().orElse(0);
					double dVar = oValues.stream().mapToDouble(v -> Math.pow(num(v) - dMean, 2)).sum() / Math.max(1, oValues.size() - 1);
					// a class whose values are all equal still needs a spread for the normal density
					double dSd = dVar > 0 ? Math.sqrt(dVar) : 1e-6 * (1 + Math.abs(dMean));
					oGaussians.computeIfAbsent(strColumn, k -> new TreeMap<String, List<Double>>()).put(strClass, Arrays.asList(dMean, dSd));
				}
				else
				{
					Map<String, Integer> oCounts = new TreeMap<String, Integer>();
					oValues.forEach(v -> oCounts.merge(v.toString(), 1, Integer::sum));
					oValueCounts.computeIfAbsent(strColumn, k -> new TreeMap<String, Map<String, Integer>>()).put(strClass, oCounts);
				}
			}
		}
		Map<String, Object> oModel = newModel("classification");
		oModel.put("classCounts", oClasses);
		oModel.put("gaussians", oGaussians);
		oModel.put("valueCounts", oValueCounts);
		return oModel;
	}

	/** P(class | row) by naive Bayes: class frequencies, normal densities of numbers, Laplace-smoothed value frequencies. */
	private static Map<String, Double> classify(Map<String, Object> in_oModel, Map<String, Object> in_oRow) throws SQLException
	{
		if (!"classification".equals(in_oModel.get("modelType")))
		{
			throw new SQLException("ORE: model " + in_oModel.get("modelName") + " does not predict (" + in_oModel.get("modelType") + ")");
		}
		Map<String, Number> oClasses = map(in_oModel, "classCounts");
		Map<String, Map<String, List<Number>>> oGaussians = map(in_oModel, "gaussians");
		Map<String, Map<String, Map<String, Number>>> oValueCounts = map(in_oModel, "valueCounts");
		double dTotal = oClasses.values().stream().mapToDouble(Number::doubleValue).sum(), dMax = Double.NEGATIVE_INFINITY;
		Map<String, Double> oLog = new LinkedHashMap<String, Double>();
		for (String strClass : oClasses.keySet())
		{
			double dLog = Math.log(num(oClasses.get(strClass)) / dTotal);
			for (String strColumn : list(in_oModel, "predictors"))
			{
				Object oValue = value(in_oRow, strColumn);
				if (oValue == null)
				{
					continue;
				}
				if (oGaussians.containsKey(strColumn))
				{
					List<Number> oMeanSd = oGaussians.get(strColumn).get(strClass);
					double dZ = (num(oValue) - num(oMeanSd.get(0))) / num(oMeanSd.get(1));
					dLog += -0.5 * dZ * dZ - Math.log(num(oMeanSd.get(1)) * Math.sqrt(2 * Math.PI));
				}
				else
				{
					Set<String> oAllValues = new TreeSet<String>();
					oValueCounts.get(strColumn).values().forEach(m -> oAllValues.addAll(m.keySet()));
					Map<String, Number> oCounts = oValueCounts.get(strColumn).get(strClass);
					double dClassValues = oCounts.values().stream().mapToDouble(Number::doubleValue).sum();
					double dCount = oCounts.containsKey(oValue.toString()) ? num(oCounts.get(oValue.toString())) : 0;
					dLog += Math.log((dCount + 1) / (dClassValues + oAllValues.size() + (oAllValues.contains(oValue.toString()) ? 0 : 1)));
				}
			}
			oLog.put(strClass, dLog);
			dMax = Math.max(dMax, dLog);
		}
		double dSum = 0;
		for (Map.Entry<String, Double> oEntry : oLog.entrySet())
		{
			oEntry.setValue(Math.exp(oEntry.getValue() - dMax));
			dSum += oEntry.getValue();
		}
		for (Map.Entry<String, Double> oEntry : oLog.entrySet())
		{
			oEntry.setValue(oEntry.getValue() / dSum);
		}
		return oLog;
	}

	private static Map<String, Object> associationRules(List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws SQLException
	{
		Map<String, Set<String>> oBaskets = baskets(in_oRows, in_oArgs);
		double dMinSupport = argNum(in_oArgs, "minSupport", 0.1), dMinConfidence = argNum(in_oArgs, "minConfidence", 0.1);
		int iMaxLength = (int)argNum(in_oArgs, "maxRuleLength", 10), iN = oBaskets.size();
		Set<String> oItems = new TreeSet<String>();
		oBaskets.values().forEach(oItems::addAll);
		// Apriori: frequent itemsets (sorted lists) by size, each level joined from the one before
		Map<List<String>, Integer> oSupport = new LinkedHashMap<List<String>, Integer>();
		List<List<String>> oLevel = new ArrayList<List<String>>();
		oItems.forEach(s -> oLevel.add(Collections.singletonList(s)));
		for (int iSize = 1; iSize <= iMaxLength && !oLevel.isEmpty(); iSize++)
		{
			List<List<String>> oFrequent = new ArrayList<List<String>>();
			for (List<String> oSet : oLevel)
			{
				int iCount = (int)oBaskets.values().stream().filter(b -> b.containsAll(oSet)).count();
				if (iCount > 0 && iCount >= dMinSupport * iN)
				{
					oSupport.put(oSet, iCount);
					oFrequent.add(oSet);
				}
			}
			oLevel.clear();
			for (int i = 0; i < oFrequent.size(); i++)
			{
				for (int j = i + 1; j < oFrequent.size(); j++)
				{
					List<String> a = oFrequent.get(i), b = oFrequent.get(j);
					if (a.subList(0, iSize - 1).equals(b.subList(0, iSize - 1)))
					{
						List<String> oJoined = new ArrayList<String>(a);
						oJoined.add(b.get(iSize - 1));
						Collections.sort(oJoined);
						oLevel.add(oJoined);
					}
				}
			}
		}
		List<Map<String, Object>> oRules = new ArrayList<Map<String, Object>>();
		for (Map.Entry<List<String>, Integer> oSet : oSupport.entrySet())
		{
			for (String strConsequent : oSet.getKey().size() < 2 ? Collections.<String>emptyList() : oSet.getKey())
			{
				List<String> oAntecedent = new ArrayList<String>(oSet.getKey());
				oAntecedent.remove(strConsequent);
				double dConfidence = oSet.getValue() / (double)oSupport.get(oAntecedent);
				if (dConfidence >= dMinConfidence)
				{
					Map<String, Object> oRule = new LinkedHashMap<String, Object>();
					oRule.put("antecedent", oAntecedent);
					oRule.put("consequent", strConsequent);
					oRule.put("support", oSet.getValue() / (double)iN);
					oRule.put("confidence", dConfidence);
					oRule.put("lift", dConfidence / (oSupport.get(Collections.singletonList(strConsequent)) / (double)iN));
					oRules.add(oRule);
				}
			}
		}
		Map<String, Object> oModel = newModel("association");
		oModel.put("caseIdColumn", arg(in_oArgs, "caseIdColumn"));
		oModel.put("itemIdColumn", arg(in_oArgs, "itemIdColumn"));
		oModel.put("minSupport", dMinSupport);
		oModel.put("minConfidence", dMinConfidence);
		oModel.put("maxRuleLength", iMaxLength);
		oModel.put("numberOfTransactions", iN);
		oModel.put("numberOfItems", oItems.size());
		oModel.put("rules", oRules);
		return oModel;
	}

	/** Items (values of itemIdColumn) by case (value of caseIdColumn). */
	private static Map<String, Set<String>> baskets(List<Map<String, Object>> in_oRows, Map<String, Object> in_oArgs) throws SQLException
	{
		String strCase = arg(in_oArgs, "caseIdColumn"), strItem = arg(in_oArgs, "itemIdColumn");
		for (String strColumn : in_oRows.isEmpty() ? Collections.<String>emptySet() : in_oRows.get(0).keySet())
		{
			// the callers upper-case these names for one service call and not for the other
			strCase = strColumn.equalsIgnoreCase(strCase) ? strColumn : strCase;
			strItem = strColumn.equalsIgnoreCase(strItem) ? strColumn : strItem;
		}
		Map<String, Set<String>> oBaskets = new LinkedHashMap<String, Set<String>>();
		for (Map<String, Object> oRow : in_oRows)
		{
			if (column(oRow, strCase) != null && column(oRow, strItem) != null)
			{
				oBaskets.computeIfAbsent(oRow.get(strCase).toString(), k -> new TreeSet<String>()).add(oRow.get(strItem).toString());
			}
		}
		return oBaskets;
	}

	// ---- helpers

	private static Map<String, Object> newModel(String in_strType)
	{
		Map<String, Object> oModel = new LinkedHashMap<String, Object>();
		oModel.put("modelType", in_strType);
		return oModel;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> load(Connection in_oConnection, Map<String, Object> in_oArgs) throws Exception
	{
		try (PreparedStatement oStatement = in_oConnection.prepareStatement("SELECT OBJ FROM RQSYS.RQ$DATASTORE WHERE DSNAME = ?"))
		{
			oStatement.setString(1, arg(in_oArgs, "modelStore"));
			try (ResultSet oResult = oStatement.executeQuery())
			{
				if (!oResult.next())
				{
					throw new SQLException("ORE: the datastore " + arg(in_oArgs, "modelStore") + " does not exist");
				}
				return s_oMapper.readValue(oResult.getString(1), LinkedHashMap.class);
			}
		}
	}

	/** TARGET ~ A + B or TARGET ~ . (every other column) into [target, predictors...], checked against the rows. */
	private static List<String> formula(Map<String, Object> in_oArgs, List<Map<String, Object>> in_oRows) throws SQLException
	{
		String[] strSides = arg(in_oArgs, "formula").split("~");
		if (strSides.length != 2 || in_oRows.isEmpty())
		{
			throw new SQLException(in_oRows.isEmpty() ? "ORE: the data has no rows" : "ORE: the formula " + in_oArgs.get("formula") + " is not TARGET ~ TERMS");
		}
		List<String> oTerms = new ArrayList<String>(Collections.singletonList(strSides[0].trim()));
		if (strSides[1].trim().equals("."))
		{
			in_oRows.get(0).keySet().stream().filter(s -> !s.equals(oTerms.get(0))).forEach(oTerms::add);
		}
		else
		{
			Arrays.stream(strSides[1].split("\\+")).map(String::trim).forEach(oTerms::add);
		}
		for (String strTerm : oTerms)
		{
			column(in_oRows.get(0), strTerm);
		}
		return oTerms;
	}

	private static Object column(Map<String, Object> in_oRow, String in_strColumn) throws SQLException
	{
		if (!in_oRow.containsKey(in_strColumn))
		{
			throw new SQLException("ORE: the data has no column " + in_strColumn + " (columns: " + in_oRow.keySet() + ")");
		}
		return in_oRow.get(in_strColumn);
	}

	/** A cell's value; values of one-row input (all text) that stand for a missing value count as null. */
	private static Object value(Map<String, Object> in_oRow, String in_strColumn) throws SQLException
	{
		Object oValue = column(in_oRow, in_strColumn);
		return oValue == null || oValue.toString().isEmpty() || oValue.toString().equals("NA") ? null : oValue;
	}

	private static boolean isNumeric(List<Map<String, Object>> in_oRows, String in_strColumn)
	{
		return in_oRows.stream().allMatch(r -> r.get(in_strColumn) == null || r.get(in_strColumn) instanceof Number)
			&& in_oRows.stream().anyMatch(r -> r.get(in_strColumn) != null);
	}

	/** Values as text, numbers in ten equal-width bins. */
	private static List<String> discretize(List<Map<String, Object>> in_oRows, String in_strColumn)
	{
		List<String> oValues = new ArrayList<String>();
		boolean bNumeric = isNumeric(in_oRows, in_strColumn);
		double dMin = Double.MAX_VALUE, dMax = -Double.MAX_VALUE;
		for (Map<String, Object> oRow : in_oRows)
		{
			if (bNumeric && oRow.get(in_strColumn) != null)
			{
				dMin = Math.min(dMin, num(oRow.get(in_strColumn)));
				dMax = Math.max(dMax, num(oRow.get(in_strColumn)));
			}
		}
		for (Map<String, Object> oRow : in_oRows)
		{
			Object oValue = oRow.get(in_strColumn);
			oValues.add(oValue == null ? null : !bNumeric ? oValue.toString()
				: String.valueOf(dMax == dMin ? 0 : Math.min(9, (int)((num(oValue) - dMin) / (dMax - dMin) * 10))));
		}
		return oValues;
	}

	private static double entropy(Map<String, Integer> in_oCounts, int in_iTotal)
	{
		return in_oCounts.values().stream().mapToDouble(c -> -c / (double)in_iTotal * Math.log(c / (double)in_iTotal)).sum();
	}

	private static String best(Map<String, Double> in_oPosterior)
	{
		return Collections.max(in_oPosterior.entrySet(), Map.Entry.comparingByValue()).getKey();
	}

	private static Double ratio(double in_dPart, double in_dWhole)
	{
		return in_dWhole == 0 ? null : in_dPart / in_dWhole;
	}

	private static double num(Object in_oValue)
	{
		return in_oValue instanceof Number ? ((Number)in_oValue).doubleValue() : Double.parseDouble(in_oValue.toString().trim());
	}

	private static String arg(Map<String, Object> in_oArgs, String in_strName) throws SQLException
	{
		if (in_oArgs.get(in_strName) == null)
		{
			throw new SQLException("ORE: the argument " + in_strName + " is missing");
		}
		return in_oArgs.get(in_strName).toString();
	}

	private static double argNum(Map<String, Object> in_oArgs, String in_strName, double in_dDefault)
	{
		return in_oArgs.get(in_strName) == null ? in_dDefault : num(in_oArgs.get(in_strName));
	}

	@SuppressWarnings("unchecked")
	private static <T> T map(Map<String, Object> in_oModel, String in_strKey)
	{
		return (T)in_oModel.get(in_strKey);
	}

	@SuppressWarnings("unchecked")
	private static List<String> list(Map<String, Object> in_oModel, String in_strKey)
	{
		return (List<String>)in_oModel.get(in_strKey);
	}

	private static List<Map<String, Object>> rules(Map<String, Object> in_oModel) throws SQLException
	{
		if (!"association".equals(in_oModel.get("modelType")))
		{
			throw new SQLException("ORE: model " + in_oModel.get("modelName") + " holds no association rules");
		}
		return map(in_oModel, "rules");
	}

	private static List<Map<String, Object>> read(Connection in_oConnection, String in_strSql) throws SQLException
	{
		List<Map<String, Object>> oRows = new ArrayList<Map<String, Object>>();
		try (Statement oStatement = in_oConnection.createStatement(); ResultSet oResult = oStatement.executeQuery(in_strSql))
		{
			ResultSetMetaData oMeta = oResult.getMetaData();
			while (oResult.next())
			{
				Map<String, Object> oRow = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= oMeta.getColumnCount(); i++)
				{
					Object oValue = oResult.getObject(i);
					oRow.put(oMeta.getColumnLabel(i), oValue instanceof Clob ? ((Clob)oValue).getSubString(1, (int)((Clob)oValue).length()) : oValue);
				}
				oRows.add(oRow);
			}
		}
		return oRows;
	}

	// ---- ORE's XML

	private static String result(Object in_oValue, String... in_strImages) throws Exception
	{
		Map<String, Object> oRow = new LinkedHashMap<String, Object>();
		oRow.put("result", in_oValue instanceof Map ? s_oMapper.writeValueAsString(in_oValue) : in_oValue);
		return frame(Collections.singletonList(oRow), in_strImages);
	}

	/** Columns named as R's make.names would; a missing value is NA. */
	private static String frame(List<Map<String, Object>> in_oRows, String... in_strImages)
	{
		StringBuilder oXml = new StringBuilder("<root><R-data><frame_obj>");
		for (Map<String, Object> oRow : in_oRows)
		{
			oXml.append("<ROW-frame_obj>");
			for (Map.Entry<String, Object> oCell : oRow.entrySet())
			{
				String strName = oCell.getKey().replaceAll("[^A-Za-z0-9_.]", ".");
				strName = strName.matches("[A-Za-z_].*") ? strName : "X" + strName;
				String strValue = oCell.getValue() == null ? "NA" : oCell.getValue().toString();
				oXml.append('<').append(strName).append('>')
					.append(strValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(strName).append('>');
			}
			oXml.append("</ROW-frame_obj>");
		}
		oXml.append("</frame_obj></R-data>");
		if (in_strImages.length > 0)
		{
			oXml.append("<images>");
			for (String strImage : in_strImages)
			{
				oXml.append("<image>").append(strImage).append("</image>");
			}
			oXml.append("</images>");
		}
		return oXml.append("</root>").toString();
	}

	// ---- charts (base64 PNG)

	private static final int c_iWidth = 480, c_iHeight = 360, c_iMargin = 50;

	private static Graphics2D canvas(BufferedImage in_oImage, String in_strTitle)
	{
		Graphics2D oGraphics = in_oImage.createGraphics();
		oGraphics.setColor(Color.WHITE);
		oGraphics.fillRect(0, 0, c_iWidth, c_iHeight);
		oGraphics.setColor(Color.BLACK);
		oGraphics.drawString(in_strTitle, 10, 20);
		return oGraphics;
	}

	private static String png(BufferedImage in_oImage)
	{
		try
		{
			ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
			ImageIO.write(in_oImage, "png", oBytes);
			return Base64.getEncoder().encodeToString(oBytes.toByteArray());
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e); // writing to memory
		}
	}

	/** A bar per entry, from zero. */
	private static String bars(String in_strTitle, Map<String, ? extends Number> in_oValues)
	{
		BufferedImage oImage = new BufferedImage(c_iWidth, c_iHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D oGraphics = canvas(oImage, in_strTitle);
		double dMin = 0, dMax = 0;
		for (Number oValue : in_oValues.values())
		{
			dMin = Math.min(dMin, oValue.doubleValue());
			dMax = Math.max(dMax, oValue.doubleValue());
		}
		double dScale = (c_iHeight - 2 * c_iMargin) / (dMax - dMin == 0 ? 1 : dMax - dMin);
		int iZero = c_iHeight - c_iMargin + (int)(dMin * dScale), iWidth = (c_iWidth - 2 * c_iMargin) / Math.max(1, in_oValues.size()), i = 0;
		oGraphics.drawLine(c_iMargin, iZero, c_iWidth - c_iMargin, iZero);
		for (Map.Entry<String, ? extends Number> oEntry : in_oValues.entrySet())
		{
			int iX = c_iMargin + i++ * iWidth, iY = iZero - (int)(oEntry.getValue().doubleValue() * dScale);
			oGraphics.setColor(c_oColors[0]);
			oGraphics.fillRect(iX + 2, Math.min(iY, iZero), Math.max(1, iWidth - 4), Math.abs(iZero - iY));
			oGraphics.setColor(Color.BLACK);
			oGraphics.drawString(String.format("%.4g", oEntry.getValue().doubleValue()), iX + 2, Math.min(iY, iZero) - 3);
			oGraphics.drawString(oEntry.getKey().length() > 10 ? oEntry.getKey().substring(0, 10) : oEntry.getKey(), iX + 2, c_iHeight - c_iMargin + 15 + (i % 2) * 12);
		}
		return png(oImage);
	}

	/** Series of (x, y) points, as dots or lines, on shared axes. */
	@SafeVarargs
	private static String lines(String in_strTitle, boolean in_bDots, List<double[]>... in_oSeries)
	{
		BufferedImage oImage = new BufferedImage(c_iWidth, c_iHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D oGraphics = canvas(oImage, in_strTitle);
		double[] dRange = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (List<double[]> oSeries : in_oSeries)
		{
			for (double[] oPoint : oSeries)
			{
				dRange[0] = Math.min(dRange[0], oPoint[0]);
				dRange[1] = Math.max(dRange[1], oPoint[0]);
				dRange[2] = Math.min(dRange[2], oPoint[1]);
				dRange[3] = Math.max(dRange[3], oPoint[1]);
			}
		}
		double dSpanX = dRange[1] > dRange[0] ? dRange[1] - dRange[0] : 1, dSpanY = dRange[3] > dRange[2] ? dRange[3] - dRange[2] : 1;
		oGraphics.drawRect(c_iMargin, c_iMargin, c_iWidth - 2 * c_iMargin, c_iHeight - 2 * c_iMargin);
		if (dRange[0] <= dRange[1])
		{
			oGraphics.drawString(String.format("%.3g", dRange[0]), c_iMargin, c_iHeight - c_iMargin + 15);
			oGraphics.drawString(String.format("%.3g", dRange[1]), c_iWidth - c_iMargin - 30, c_iHeight - c_iMargin + 15);
			oGraphics.drawString(String.format("%.3g", dRange[2]), 5, c_iHeight - c_iMargin);
			oGraphics.drawString(String.format("%.3g", dRange[3]), 5, c_iMargin + 10);
		}
		oGraphics.setStroke(new BasicStroke(2));
		for (int s = 0; s < in_oSeries.length; s++)
		{
			oGraphics.setColor(c_oColors[s % c_oColors.length]);
			int iLastX = -1, iLastY = -1;
			for (double[] oPoint : in_oSeries[s])
			{
				int iX = c_iMargin + (int)((oPoint[0] - dRange[0]) / dSpanX * (c_iWidth - 2 * c_iMargin));
				int iY = c_iHeight - c_iMargin - (int)((oPoint[1] - dRange[2]) / dSpanY * (c_iHeight - 2 * c_iMargin));
				if (in_bDots)
				{
					oGraphics.fillOval(iX - 3, iY - 3, 6, 6);
				}
				else if (iLastX >= 0)
				{
					oGraphics.drawLine(iLastX, iLastY, iX, iY);
				}
				iLastX = iX;
				iLastY = iY;
			}
		}
		return png(oImage);
	}

	/** A table of counts, cells shaded by count. */
	private static String grid(String in_strTitle, Map<String, Map<String, Integer>> in_oCounts, List<String> in_oClasses)
	{
		BufferedImage oImage = new BufferedImage(c_iWidth, c_iHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D oGraphics = canvas(oImage, in_strTitle);
		int iMax = in_oCounts.values().stream().flatMap(m -> m.values().stream()).max(Integer::compare).orElse(1);
		int iCell = Math.min(80, (c_iHeight - 2 * c_iMargin) / Math.max(1, in_oClasses.size()));
		for (int r = 0; r < in_oClasses.size(); r++)
		{
			oGraphics.setColor(Color.BLACK);
			oGraphics.drawString(in_oClasses.get(r), 5, c_iMargin + r * iCell + iCell / 2);
			oGraphics.drawString(in_oClasses.get(r), 2 * c_iMargin + r * iCell + 5, c_iMargin - 5);
			for (int c = 0; c < in_oClasses.size(); c++)
			{
				int iCount = in_oCounts.getOrDefault(in_oClasses.get(r), Collections.emptyMap()).getOrDefault(in_oClasses.get(c), 0);
				int iShade = 255 - 200 * iCount / iMax;
				oGraphics.setColor(new Color(iShade, iShade, 255));
				oGraphics.fillRect(2 * c_iMargin + c * iCell, c_iMargin + r * iCell, iCell - 2, iCell - 2);
				oGraphics.setColor(Color.BLACK);
				oGraphics.drawString(String.valueOf(iCount), 2 * c_iMargin + c * iCell + iCell / 3, c_iMargin + r * iCell + iCell / 2);
			}
		}
		return png(oImage);
	}
}

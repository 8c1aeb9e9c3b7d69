/*
 * Runs prediction-service operations against a database: a QueryBuilder supplies an SQL string,
 * executeQuery runs it on a connection from the executor's StorageEngine, and the returned XML is
 * turned into objects. getXMLString takes the text from the second column of the result.
 * parseXMLToRow splits that XML into data rows followed by image rows. Callers read the JSON in
 * the first row's result slot with Jackson's ObjectMapper. The image rows that follow carry base64
 * PNG data already wrapped in an HTML img tag, and their position in the list decides which model
 * chart each one fills.
 */
package oracle.beam.commonquery.predict.ore;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.beam.common.dse.StorageEngine;
import oracle.beam.commonquery.PredictionService;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.execution.biproxy.SQLQueryExectorImpl;
import oracle.beam.commonquery.predict.model.AssocRulesFilterArguments;
import oracle.beam.commonquery.predict.model.AssociationRulesModel;
import oracle.beam.commonquery.predict.model.AssociationRulesSummary;
import oracle.beam.commonquery.predict.model.AttributeImportance;
import oracle.beam.commonquery.predict.model.AttributeRank;
import oracle.beam.commonquery.predict.model.BasketDistribution;
import oracle.beam.commonquery.predict.model.ClassificationModel;
import oracle.beam.commonquery.predict.model.CrossValidateRegressionStats;
import oracle.beam.commonquery.predict.model.Model;
import oracle.beam.commonquery.predict.model.ModelArguments;
import oracle.beam.commonquery.predict.model.Prediction;
import oracle.beam.commonquery.predict.model.RegressionModel;
import oracle.beam.commonquery.predict.model.Row;
import oracle.beam.commonquery.predict.model.Slot;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PredictionServiceImpl implements PredictionService {
	/**
	 * Tag names that getRowObjectsFromXML searches for: the R-data wrapper, then a frame_obj or
	 * vector_obj container, then its ROW-frame_obj or ROW-vector_obj row elements.
	 */
	private static final String FRAME_OBJ_TAG = "frame_obj";
	private static final String R_DATA_TAG = "R-data";
	private static final String VECTOR_OBJ_TAG = "vector_obj";
	private static final String ROW_FRAME_OBJ_TAG = "ROW-frame_obj";
	private static final String ROW_VECTOR_OBJ_TAG = "ROW-vector_obj";
	/**
	 * Tag names of the image section read by parseXMLToImageRow; only the first images element is
	 * used.
	 */
	private static final String IMAGES_TAG = "images";
	private static final String IMAGE_TAG = "image";
	/**
	 * Stored model names take the form prefix + name + revision marker + version, for example
	 * PRES$SALES_rev2; listAllPredictionModels splits names on these two markers.
	 */
	private static final String PREFIX_PREDICTIONSERVICE_MODEL = "PRES$";
	private static final String PREFIX_PREDICTIONSERVICE_MODEL_REVISION = "_rev";
	/**
	 * Wrapped around each image's text so that the image slot holds an HTML img element with an
	 * inline PNG data URI, ready to embed.
	 */
	private static final String IMAGE_HTML_TAG_START = "<img src=\"data:image/png;base64,";
	private static final String HTML_TAG_END = "\" />";
	/**
	 * Column names of the predicted value and its probability in each row returned by a predict
	 * query.
	 */
	private static final String ATTRIBUTE_PROBABILITY = "PROBABILITY";
	private static final String ATTRIBUTE_PREDICTION = "PREDICTION";
	private static Logger s_oLogger = Logger.getLogger(PredictionServiceImpl.class.getName());

	protected Logger getLogger() {
		return s_oLogger;
	}

	/**
	 * Supplies the StorageEngine for every connection and, in predict, the query builder that
	 * renders a QueryModel into the data SQL.
	 */
	private SQLQueryExectorImpl sqlQueryExectorImpl = null;
	/**
	 * Builds every SQL statement this class runs except the QueryModel data SQL.
	 */
	private QueryBuilder queryBuilder = null;

	private static final String EMPTY_STRING = ""; 

	/**
	 * Leaves both collaborators null, while every operation that builds or runs SQL dereferences
	 * them.
	 */
	public PredictionServiceImpl() {
	}

	public PredictionServiceImpl(SQLQueryExectorImpl sqlQueryExectorImpl, QueryBuilder queryBuilder) {
		this.sqlQueryExectorImpl = sqlQueryExectorImpl;
		this.queryBuilder = queryBuilder;
	}

	@Override
	public void generatePredictionModel(ModelArguments oModelArguments) throws Exception {

		// The formula is uppercased and written back into the caller's arguments, so the SQL
		// builder and the caller both see the uppercased form.
		String formula = oModelArguments.getFormula().toUpperCase();
		oModelArguments.setFormula(formula);

		String sql = queryBuilder.constructRSQLForGenerateModel(oModelArguments);
		getLogger().log(Level.FINER, "Executing genereate prediction model :  \n " + sql);
		// Any model stored under this name and version is dropped first. deletePredictionModel
		// only logs a failed delete, so creation still goes ahead after the SQL built above.
		deletePredictionModel(oModelArguments.getModelName(), oModelArguments.getModelVersion());

		executeQuery(sql);

	}

	@Override
	public void deletePredictionModel(String modelName, String modelVersion) throws Exception {

		String sql = queryBuilder.constructRSQLForDeleteModel(modelName, modelVersion);
		getLogger().log(Level.FINER, "Executing delete prediction model :  \n " + sql);
		// A failed query is logged at SEVERE and not rethrown, so callers go on as if the delete
		// had succeeded.
		try {
			executeQuery(sql);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "Exception on delete prediction model : \n " + e);
		}
	}

	@Override
	public Model getPredictionModel(String modelName, String modelVersion) throws Exception {

		String sql = queryBuilder.constructRSQLForGetModel(modelName, modelVersion);
		getLogger().log(Level.FINER, "Executing get precition model :  \n " + sql);
		String xmlString = executeQuery(sql);
		Model predictionModel = null;
		// The first row is the data row whose result slot holds the model as JSON; an empty result
		// returns null rather than a Model.
		List<Row> rows = parseXMLToRow(xmlString);
		if (rows == null || rows.isEmpty()) {
			return null;
		}

		Row row = rows.get(0);
		Slot resultSlot = row.findSlotByName("result");

		String model = (String) resultSlot.getValue();
		getLogger().log(Level.FINER, "Model dump : \n " + model);
		ObjectMapper mapper = new ObjectMapper();
		predictionModel = mapper.readValue(model, Model.class);
		getLogger().log(Level.FINER, "Model dump : \n " + model);
		// With a single data row, index 1 is the first image row, and its HTML img text becomes
		// the model's image.
		if (rows.size() > 1) {
			Row imageRow = rows.get(1);
			Slot imageslot = imageRow.findSlotByName("image");
			if (imageslot != null) {
				predictionModel.setImage((String) imageslot.getValue());
			}
		}

		return predictionModel;

	}

	/**
	 * List all the models stored under the prediction service prefix.
	 * 
	 * @return List of "modelname, modelversion"
	 */
	@Override
	public List<String> listAllPredictionModels() throws Exception {
		String sql = queryBuilder.constructRSQLForListModel();
		String resultStr = executeQuery( sql);
		getLogger().log(Level.FINER, "Executing list all prediction :  \n " + sql);
		List<Row> resultRows = parseXMLToRow(resultStr);
		List<String> modelList = new ArrayList<String>();
		for (Row result : resultRows) {
			List<Slot> resultslots = result.getValues();
			// Every slot of every row is treated as a stored object name, whatever its column.
			for (Slot slot : resultslots) {
				String modelStoreName = slot.getValue().toString();
				int nameStartIndex = 0, nameEndIndex = modelStoreName.length();
				int revisionIndex = modelStoreName.length();

				if (modelStoreName.startsWith(PREFIX_PREDICTIONSERVICE_MODEL)) { 
					// Only names carrying the prediction service prefix are models
					nameStartIndex = PREFIX_PREDICTIONSERVICE_MODEL.length();
					// For PRES$SALES_rev2 the name runs from index 5 up to the marker and the
					// version starts just after it, giving "SALES, 2". Without _rev the version
					// start stays at the string length, giving "SALES, " with an empty version.
					if (modelStoreName.contains(PREFIX_PREDICTIONSERVICE_MODEL_REVISION)) {
						// lastIndexOf picks the final marker, so PRES$A_rev_X_rev3 splits into the
						// name A_rev_X and the version 3.
						nameEndIndex = modelStoreName.lastIndexOf(PREFIX_PREDICTIONSERVICE_MODEL_REVISION);
						revisionIndex = nameEndIndex + PREFIX_PREDICTIONSERVICE_MODEL_REVISION.length();
					}
					String modelName = modelStoreName.substring(nameStartIndex, nameEndIndex);
					String modelVersion = modelStoreName.substring(revisionIndex);
					modelList.add(modelName + ", " + modelVersion);
				}
			}
		}
		return modelList;
	}

	@Override
	public List<Prediction> predict(String modelName, String modelVersion, QueryModel oModel) throws Exception {
		// The QueryModel is rendered to plain SQL by the executor's own builder, and
		// constructRSQLForPredict then embeds that SQL as the data to score.
		String dataSql = sqlQueryExectorImpl.getQueryBuilder().getSQL(oModel);
		String predictSql = queryBuilder.constructRSQLForPredict(modelName, modelVersion, dataSql);
		getLogger().log(Level.FINER, "Executing Predict :  \n " + predictSql);
		List<Prediction> predictionList = getPredictionResult(predictSql);
		return predictionList;
	}

	/**
	 * Shared by both predict overloads. Each parsed row becomes one Prediction that keeps the
	 * whole row, copies PREDICTION unchanged and copies PROBABILITY as a BigDecimal when those
	 * columns are present. Image rows, if any, also become Predictions with neither value set.
	 */
	private List<Prediction> getPredictionResult(String predictSql) throws Exception {

		String xmlString = executeQuery(predictSql);

		List<Prediction> predictionList = new ArrayList<Prediction>();
		List<Row> rows = parseXMLToRow(xmlString);
		for (Row row : rows) {
			Prediction pred = new Prediction();
			pred.setRow(row);
			Slot slot = row.findSlotByName(ATTRIBUTE_PREDICTION);
			if (slot != null) {
				pred.setPredictionValue(slot.getValue());
			}
			slot = row.findSlotByName(ATTRIBUTE_PROBABILITY);
			if (slot != null) {
				// The probability text must be a valid decimal literal; otherwise the BigDecimal
				// constructor throws NumberFormatException, which reaches the caller.
				pred.setProbability(new BigDecimal((String) slot.getValue()));
			}
			predictionList.add(pred);
		}

		return predictionList;
	}

	@Override
	public Model evaluatePredictionModel(String dataObjectName, String modelName, String modelVersion, String trueCategory) throws Exception {

		String sql = queryBuilder.constructRSQLForEvaluateModel(dataObjectName, modelName, modelVersion, trueCategory);
		getLogger().log(Level.FINER, "Executing Evaluate Prediction Model :  \n " + sql);
		String xmlString = executeQuery(sql);
		Model model = null;
		List<Row> rows = parseXMLToRow(xmlString);
		if (rows == null || rows.isEmpty()) {
			return null;
		}

		Row row = rows.get(0);
		Slot resultSlot = row.findSlotByName("result");
		String modelStr = (String) resultSlot.getValue();
		getLogger().log(Level.FINER, "Model dump : \n " + modelStr);
		ObjectMapper mapper = new ObjectMapper();
		model = mapper.readValue(modelStr, Model.class);
		getLogger().log(Level.FINER, "Model dump : \n " + model);
		// The deserialized JSON type decides how the following image rows are read. Classification
		// models get confusion matrix, density and ROC images; any other model is handled as a
		// regression model.
		if (model instanceof ClassificationModel) {
			getClassificationImages(rows, model);
		} else {
			getRegressionImages(rows, model);
		}

		return model;
	}

	@Override
	public AttributeImportance getAttributeImportance(String dataObjectName, String formula) throws Exception {

		// The formula is uppercased only in the SQL; the caller's string is left as it was.
		String sql = queryBuilder.constructRSQLForAttributeImportance(dataObjectName, formula.toUpperCase());
		getLogger().log(Level.FINER, "Executing get Attribute Importance :  \n " + sql);
		String xmlString = executeQuery(sql);
		getLogger().log(Level.FINER, "Result of Executing get Attribute Importance : \n " + xmlString);

		// Unlike the other operations, this result is read as rows of name, importance and rank
		// columns rather than as JSON.
		return parseXMLToAttributeImportance(xmlString);
	}

	@Override
	public BasketDistribution getBasketDistribution(String dataObjectName, String caseIDColumn, String itemIDColumn, Integer topN) throws Exception {

		// Both column names are uppercased before the SQL is built, while topN is passed through
		// unchanged.
		String sql = queryBuilder.constructRSQLForBasketDistribution(dataObjectName, caseIDColumn.toUpperCase(), itemIDColumn.toUpperCase(), topN);
		getLogger().log(Level.FINER, "Executing get Basket Distribution :  " + sql);
		String xmlString = executeQuery(sql);
		BasketDistribution basket = null;
		List<Row> rows = parseXMLToRow(xmlString);
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		Row row = rows.get(0);
		Slot resultSlot = row.findSlotByName("result");

		String basketDistributionStr = (String) resultSlot.getValue();
		getLogger().log(Level.FINER, "Basket Dsitribution dump : \n " + basketDistributionStr);
		ObjectMapper mapper = new ObjectMapper();
		basket = mapper.readValue(basketDistributionStr, BasketDistribution.class);
		getLogger().log(Level.FINER, "Basket dump : \n " + basket);
		// The second row, when present, is taken as the density plot image.
		if (rows.size() >= 2) {
			Row imageRow = rows.get(1);
			Slot imageslot = imageRow.findSlotByName("image");
			if (imageslot != null) {
				basket.setDensityPlot((String) imageslot.getValue());
			}
		}

		return basket;
	}

	@Override
	public Integer getPredictionServiceStatus() {
		// Three checks run in order, and the first one that fails decides the status: ORE schema,
		// then RQROLE grant, then prediction scripts. A check fails when its query returns no
		// rows, because executeQuery then yields an empty string.
		try {
			// Check RQSYS Schema exists
			String oreSql = queryBuilder.getSQLForCheckORE();
			String oreResult = executeQuery(oreSql);
			getLogger().log(Level.FINER, "Executing ore check statment:  " + oreSql);
			if (oreResult == null || EMPTY_STRING.equals(oreResult)) {
				getLogger().log(Level.FINER, "ORE  RQSYS schema existance check failed");
				return STATUS_ORE_NOT_INSTALLED;
			}
			getLogger().log(Level.FINER, "ORE  RQSYS schema existance check succeeded");

			// Check RQROLE Grant for the current user
			String rqroleSql = queryBuilder.getSQLForCheckRQROLE();
			String rqroleResult = executeQuery(rqroleSql);
			getLogger().log(Level.FINER, "Executing ORE RQROLE grant check statment: " + rqroleSql);
			if (rqroleResult == null || EMPTY_STRING.equals(rqroleResult)) {
				getLogger().log(Level.FINER, "ORE RQROLE grant check failed");
				return STATUS_RQROLE_NOT_GRANTED;
			}
			getLogger().log(Level.FINER, "ORE RQROLE grant check succeeded");

			// Check RQR Script installed for the current user
			String rScriptSql = queryBuilder.getSQLForCheckRScript();
			String rScriptResult = executeQuery(rScriptSql);
			getLogger().log(Level.FINER, "Executing ORE Prediction Service Script check statment: " + rScriptSql);
			if (rScriptResult == null || EMPTY_STRING.equals(rScriptResult)) {
				getLogger().log(Level.FINER, "ORE  Prediction Service Script check failed");
				return STATUS_PRES_SCRIPTS_NOT_FOUND;
			}
			getLogger().log(Level.FINER, "ORE  Prediction Service Script check succeeded");
		} catch (Exception e) {
			// Any exception in any of the checks, including a failure to get a connection, is
			// reported as ORE not installed rather than rethrown.
			getLogger().log(Level.FINER, "ORE  Prediction Service Check Status failed " + e);
			return STATUS_ORE_NOT_INSTALLED;
		}
		return STATUS_OK;

	}

	/**
	 * Reads the CLOB in column 2 of each result row and joins its lines with no separator, so line
	 * breaks inside the text are dropped. Each row overwrites the text of the one before, so only
	 * the last row's CLOB is returned; no rows gives an empty string.
	 */
	private String getXMLString(ResultSet resultSet) throws Exception {

		long t1 = System.currentTimeMillis();
		String xmlString = EMPTY_STRING;
		if (resultSet == null) {
			return xmlString;
		}
		while (resultSet.next()) {
			Clob clobValue = resultSet.getClob(2);
			BufferedReader bReader = new BufferedReader(clobValue.getCharacterStream());
			String readstr = null;
			StringBuilder strBuffer = new StringBuilder();
			readstr = bReader.readLine();
			while (readstr != null) {
				strBuffer.append(readstr);
				readstr = bReader.readLine();
			}
			// The CLOB is freed once it has been read, releasing it before the next row is
			// fetched.
			clobValue.free();
			xmlString = strBuffer.toString();
			// t1 is taken before the loop, so the logged time covers all rows read up to this one.
			long t2 = System.currentTimeMillis();
			if (getLogger().isLoggable(Level.FINER)) {
				getLogger().log(Level.FINER, "SQL Result : " + xmlString);
				getLogger().log(Level.FINER, "Reading SQL result took " + (t2 - t1) + " ms");
			}

		}
		return xmlString;
	}

	/**
	 * Data rows come first and image rows after them. Callers depend on this order, reading index
	 * 0 as the result row and the following indexes as images. The returned list is never null,
	 * though it may be empty.
	 */
	private List<Row> parseXMLToRow(String xmlString) throws Exception {
		List<Row> rowList = new ArrayList<Row>();
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(new StringReader(xmlString)));
		XMLDocument doc = parser.getDocument();
		XMLElement xmlelement = (XMLElement) doc.getDocumentElement();
		rowList.addAll(parseXMLToDataRow(xmlelement));
		rowList.addAll(parseXMLToImageRow(xmlelement));
		return rowList;

	}
	/**
	 * Parses the same row layout as parseXMLToRow but maps each row directly into an
	 * AttributeRank; image sections are ignored.
	 */
	private AttributeImportance parseXMLToAttributeImportance(String xmlString) throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(new StringReader(xmlString)));
		XMLDocument doc = parser.getDocument();
		XMLElement xmlelement = (XMLElement) doc.getDocumentElement();
		AttributeImportance attributeImp = new AttributeImportance();
		attributeImp.setAttributes(parseXMLToAttributeRank(xmlelement) );
		return attributeImp;
	}

	/**
	 * Only the first images element is read. Each image child becomes a one-slot row named by its
	 * tag, with its base64 text wrapped in an HTML img tag.
	 */
	private List<Row> parseXMLToImageRow(XMLElement xmlelement) {
		List<Row> rowList = new ArrayList<Row>();
		NodeList nodeList = null;

		nodeList = xmlelement.getElementsByTagName(IMAGES_TAG);
		if (nodeList == null || nodeList.getLength() == 0) {
			return rowList;
		}
		XMLElement column = (XMLElement) nodeList.item(0);
		nodeList = column.getElementsByTagName(IMAGE_TAG);
		if (nodeList == null || nodeList.getLength() == 0) {
			return rowList;
		}

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node imagenode = nodeList.item(i);
			String name = imagenode.getNodeName();
			// ---- output images data is base64 encodedString ----
			String value = IMAGE_HTML_TAG_START + imagenode.getTextContent() + HTML_TAG_END;
			Row row = new Row();
			List<Slot> slotList = new ArrayList<Slot>();
			row.setValues(slotList);
			Slot slot = new Slot(name, value);
			row.getValues().add(slot);
			rowList.add(row);
		}

		return rowList;

	}
	/**
	 * getElementsByTagName matches descendants at any depth, so the search starts inside the first
	 * R-data element when one exists and at the root otherwise. A frame_obj container is preferred
	 * over vector_obj, and the row tags are tried in the same order. Returns null when neither
	 * container exists; a container without rows yields an empty NodeList.
	 */
	private NodeList getRowObjectsFromXML(XMLElement xmlelement) {
		NodeList nodeList = null;
		XMLElement element = xmlelement;

		nodeList = element.getElementsByTagName(R_DATA_TAG);
		if (nodeList != null && nodeList.getLength() > 0) {
			element = (XMLElement) nodeList.item(0);
		}
		nodeList = element.getElementsByTagName(FRAME_OBJ_TAG);
		if (nodeList == null || nodeList.getLength() == 0)
			nodeList = element.getElementsByTagName(VECTOR_OBJ_TAG);
		if (nodeList == null || nodeList.getLength() == 0) {
			return null;
		}
		XMLElement frameObject = (XMLElement) nodeList.item(0);
		nodeList = frameObject.getElementsByTagName(ROW_FRAME_OBJ_TAG);
		if (nodeList == null || nodeList.getLength() == 0)
			nodeList = frameObject.getElementsByTagName(ROW_VECTOR_OBJ_TAG);

		return nodeList;
	}

	/**
	 * Turns each row element into a Row with one Slot per child element, named by its tag and
	 * holding its trimmed text content. Text nodes and other non-element children are skipped, and
	 * finding no rows gives an empty list.
	 */
	private List<Row> parseXMLToDataRow(XMLElement xmlelement) {
		List<Row> rowList = new ArrayList<Row>();

		NodeList nodeList = getRowObjectsFromXML(xmlelement);
		if (nodeList != null && nodeList.getLength() != 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {

				// ----------For each row

				XMLElement rowElement = (XMLElement) nodeList.item(i);
				NodeList columnNodes = rowElement.getChildNodes();
				Row row = new Row();
				List<Slot> slotList = new ArrayList<Slot>();
				row.setValues(slotList);

				for (int j = 0; j < columnNodes.getLength(); j++) {
					Node columnElement = columnNodes.item(j);
					if (columnElement == null || columnElement.getNodeType() != Node.ELEMENT_NODE)
						continue;
					String name = columnElement.getNodeName();
					String value = columnElement.getTextContent().trim();
					Slot slot = new Slot(name, value);
					row.getValues().add(slot);

				}
				rowList.add(row);
			}
		}
		return rowList;
	}
	
	/**
	 * Maps each row's name, importance and rank child elements onto one AttributeRank. Other tags
	 * are ignored, and a missing column is simply not set.
	 */
	private List<AttributeRank> parseXMLToAttributeRank(XMLElement xmlelement) {
		List<AttributeRank> rowList = new ArrayList<AttributeRank>();

		NodeList nodeList = getRowObjectsFromXML(xmlelement);
		if (nodeList != null && nodeList.getLength() != 0) {
			for (int i = 0; i < nodeList.getLength(); i++) {

				// ----------For each row
				AttributeRank attribute = new AttributeRank();
				
				XMLElement rowElement = (XMLElement) nodeList.item(i);
				NodeList columnNodes = rowElement.getChildNodes();
				
				for (int j = 0; j < columnNodes.getLength(); j++) {
					Node columnElement = columnNodes.item(j);
					if (columnElement == null || columnElement.getNodeType() != Node.ELEMENT_NODE)
						continue;
					String columnName = columnElement.getNodeName();
					// Only the first child node's value is read, so each column element must begin
					// with its text. importance must parse as a double and rank as an integer;
					// otherwise NumberFormatException is thrown.
					String columnValue = columnElement.getChildNodes().item(0).getNodeValue().trim();
					if ("name".equals(columnName)) {
						attribute.setName(columnValue);
					} else if ("importance".equals(columnName)) {
						attribute.setImportance(Double.valueOf(columnValue));
					} else if ("rank".equals(columnName)) {
						attribute.setRank(Integer.valueOf(columnValue));
					}
					

				}
				rowList.add(attribute);
			}
		}
		return rowList;
	}

	/**
	 * Image rows are matched by position: index 1 is the confusion matrix and index 2 the double
	 * density plot. Index 3 is read as the ROC curve only when exactly four rows came back. Each
	 * image is set only if its row has an image slot.
	 */
	private void getClassificationImages(List<Row> rows, Model model) {
		// Confusion Matrix image
		if (rows.size() >= 2) {
			Row imageRow = rows.get(1);
			Slot imageslot = imageRow.findSlotByName("image");
			if (imageslot != null) {
				((ClassificationModel) model).setConfusionMatrix(((String) imageslot.getValue()));
			}
		}

		// Density plot Matrix image
		if (rows.size() >= 3) {
			Row imageRow = rows.get(2);
			Slot imageslot = imageRow.findSlotByName("image");
			if (imageslot != null) {
				((ClassificationModel) model).setDoubleDensityPlot((String) imageslot.getValue());
			}
		}

		// ROC Curve image
		if (rows.size() == 4) {
			Row imageRow = rows.get(3);
			Slot imageslot = imageRow.findSlotByName("image");
			if (imageslot != null) {
				((ClassificationModel) model).setRocCurve((String) imageslot.getValue());
			}
		}


	}
	/**
	 * Index 1 holds the residual-versus-fitted plot and index 2 the coefficient chart; any further
	 * rows are ignored.
	 */
	private void getRegressionImages(List<Row> rows, Model model) {
		// ResidualVsFitted image
		if (rows.size() >= 2) {
			Row imageRow = rows.get(1);
			Slot imageslot = imageRow.findSlotByName("image");
			if (imageslot != null) {
				((RegressionModel) model).setResidualVsFitted(((String) imageslot.getValue()));
			}
		}

		// Coefficient Chart Matrix image
		if (rows.size() >= 3) {
			Row imageRow = rows.get(2);
			Slot imageslot = imageRow.findSlotByName("image");
			if (imageslot != null) {
				((RegressionModel) model).setCoefficientChart((String) imageslot.getValue());
			}
		}



	}

	@Override
	public Prediction predict(String modelName, String modelVersion, Row inputData) throws Exception {

		// Builds SQL for a single input row and returns the first Prediction; an empty result
		// makes get(0) throw IndexOutOfBoundsException.
		String predictSql = queryBuilder.constructRSQLForRowPredict(modelName, modelVersion, inputData);
		getLogger().log(Level.FINER, "Executing Predict :  \n " + predictSql);
		List<Prediction> predictionList = getPredictionResult(predictSql);
		return predictionList.get(0);
	}

	@Override
	public AssociationRulesSummary getAssociationRulesSummary(String modelName, String modelVersion) throws Exception {
		String sql = queryBuilder.constructRSQLForGetAssociationRulesSummary(modelName, modelVersion);
		getLogger().log(Level.FINER, "Executing get association rules summary  :  \n " + sql);
		// As in the other JSON operations, only the first row's result slot is read, here through
		// executeAndGetResultString.
		String resultStr= executeAndGetResultString(sql);
		 
		getLogger().log(Level.FINER, "Association Model Summary dump : \n " + resultStr);
		ObjectMapper mapper = new ObjectMapper();
		AssociationRulesSummary associationModelSummary = mapper.readValue(resultStr, AssociationRulesSummary.class);
        return associationModelSummary;
	}

	/**
	 * Runs the query and returns the JSON text from the first row's result slot, or an empty
	 * string when there are no rows. Any image rows are parsed but not used.
	 */
	private String executeAndGetResultString(String sql) throws Exception {
		String resultStr =  EMPTY_STRING;
		String xmlString = executeQuery( sql);
		List<Row> rows = parseXMLToRow(xmlString);
		if (rows == null || rows.isEmpty()) {
			return resultStr;
		}

		Row row = rows.get(0);
		Slot resultSlot = row.findSlotByName("result");

		resultStr =  (String) resultSlot.getValue();
		return resultStr;
	}

	@Override
	public AssociationRulesModel getFilteredAssociationRules(AssocRulesFilterArguments filterArguments) throws Exception {

		String sql = queryBuilder.constructRSQLForGetFilteredAssociationRules(filterArguments);
		getLogger().log(Level.FINER, "Executing filter association rules  :  \n " + sql);
		String resultStr= executeAndGetResultString(sql);
		
		getLogger().log(Level.FINER, "Result of Filtered Association Rules : \n " + resultStr);
		ObjectMapper mapper = new ObjectMapper();
		AssociationRulesModel associationModel = mapper.readValue(resultStr, AssociationRulesModel.class);
        return associationModel;
	}

	@Override
	public CrossValidateRegressionStats crossValidateRegressionModel(List<String> dataObjectNames, String modelName, String modelVersion) throws Exception {

		// The list of data object names is handed to the builder as it is; this method reads only
		// the single JSON result.
		String sql = queryBuilder.constructRSQLForGetCrossValidateRegressionModel(dataObjectNames, modelName, modelVersion);
		getLogger().log(Level.FINER, "Executing get cross validation Regression model  :  \n " + sql);
		String resultStr= executeAndGetResultString(sql);
		
		getLogger().log(Level.FINER, "Result of get cross validation Regression model : \n " + resultStr);
		ObjectMapper mapper = new ObjectMapper();
		CrossValidateRegressionStats crossValidationStats = mapper.readValue(resultStr, CrossValidateRegressionStats.class);
        return crossValidationStats;
	}


	/**
	 * Binds the optional parameters by one-based index in the order given, runs the statement and
	 * returns the CLOB text from getXMLString. Each call opens its own connection from the
	 * StorageEngine.
	 */
	public String executeQuery(String in_strQuery, Object... in_oParameters) throws Exception {

		Connection oConnection = null;
		PreparedStatement oPreparedStatement = null;
		ResultSet oResultSet = null;
		StorageEngine engine = sqlQueryExectorImpl.getStorageEngine();
		String resultStr = null;
		try {
			oConnection = engine.getConnection();
			oPreparedStatement = oConnection.prepareStatement(in_strQuery);
			for (int paramIndex = 1; paramIndex <= in_oParameters.length; paramIndex++) {
				oPreparedStatement.setObject(paramIndex, in_oParameters[paramIndex - 1]);
			}
			oResultSet = oPreparedStatement.executeQuery();
			resultStr = getXMLString(oResultSet);

		} finally {
			// The result set, statement and connection are closed in that order. Errors on close
			// are ignored, so a close failure cannot replace an exception thrown by the query.
			try {
				if (oResultSet != null) {
					oResultSet.close();
				}
			} catch (Exception e) {
			}

			try {
				if (oPreparedStatement != null) {
					oPreparedStatement.close();
				}
			} catch (Exception e) {
			}

			try {
				if (oConnection != null) {
					oConnection.close();
				}
			} catch (Exception e) {
			}
		}
		return resultStr;
	}
	
}

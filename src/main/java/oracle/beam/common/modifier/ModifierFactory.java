/*
 * Turns XML text into Modifier objects. getAdcModifier parses the document, and readModifier fills
 * the package-visible fields of a new Modifier from the root's attributes and child elements.
 * readExpression builds expression trees recursively from nested elements. Parameters declared in
 * <parameters> are gathered first into a name map that is passed through every expression read, so
 * a <param> anywhere resolves to its value. Small helpers read children, attributes, values and
 * sort orders, and each reports a format problem as an IllegalArgumentException naming the
 * element.
 */
package oracle.beam.common.modifier;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import oracle.beam.common.expressions.AggregateExpression;
import oracle.beam.common.expressions.AggregateOperations;
import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.CaseExpression;
import oracle.beam.common.expressions.ComparisonExpression;
import oracle.beam.common.expressions.ComparisonOperator;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.Convert;
import oracle.beam.common.expressions.DBNull;
import oracle.beam.common.expressions.DataTypes;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FieldID;
import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.common.expressions.FunctionExpression;
import oracle.beam.common.expressions.LogicalExpression;
import oracle.beam.common.expressions.LogicalOperator;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.common.expressions.Operator;
import oracle.beam.common.expressions.UnaryExpression;
import oracle.beam.common.expressions.UnaryOperator;
import oracle.beam.config.model.SpecialValue;
import oracle.beam.config.model.parameter.Parameter;

/**
 * Reads modifiers, and the expressions in them, from XML (the format is described in README). Malformed XML ends
 * in a SAXException, a modifier that does not fit the format in an IllegalArgumentException.
 */
public class ModifierFactory
{
	/** Reads a &lt;modifier&gt; document. */
	public static IModifier getAdcModifier(String in_strModifierXml) throws Exception
	{
		// A null document is rejected here, before any parser is made.
		if (in_strModifierXml == null)
			throw new IllegalArgumentException("no modifier");
		DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
		// With this parser feature on, any document that carries a DOCTYPE declaration fails to
		// parse.
		oFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder oBuilder = oFactory.newDocumentBuilder();
		// DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones, so
		// malformed XML surfaces as the SAXException thrown from parse.
		oBuilder.setErrorHandler(new DefaultHandler());
		// Only the document element is passed on, and readModifier then requires it to be a
		// <modifier>.
		return readModifier(oBuilder.parse(new InputSource(new StringReader(in_strModifierXml))).getDocumentElement());
	}

	/** Reads a &lt;withQuery&gt; element: the attributes of the WITH clause and the &lt;modifier&gt; of its SQL. */
	public static WithQuery readWithQuery(Element in_oElement)
	{
		// The <withQuery> must hold exactly one child element, the <modifier>; startImmediate is
		// false when absent, since parseBoolean(null) is false.
		return new WithQuery(readModifier(single(in_oElement)), attr(in_oElement, "subjectArea"), attr(in_oElement, "queryName"),
			attr(in_oElement, "refreshOn"), attr(in_oElement, "refreshEvery"), Boolean.parseBoolean(attr(in_oElement, "startImmediate")));
	}

	/** Reads an expression element (field, const, null, special, list, func, math, agg, case or a filter element). */
	public static Expression readExpression(Element in_oElement)
	{
		// A fresh empty parameter map means any <param> inside a standalone expression throws
		// unknown parameter.
		return readExpression(in_oElement, new HashMap<String, Parameter>());
	}

	/** Reads a filter element (compare, and, or, not). */
	public static FilterExpression readFilter(Element in_oElement)
	{
		// Works like readExpression, plus the check that the result is a condition.
		return readFilter(in_oElement, new HashMap<String, Parameter>());
	}

	/**
	 * Reads the root's children in two passes, parameters first and everything else second; each
	 * field keeps the Modifier's own default unless its attribute or element is present.
	 */
	private static Modifier readModifier(Element in_oRoot)
	{
		if (!"modifier".equals(in_oRoot.getTagName()))
			throw new IllegalArgumentException("a modifier must be a <modifier> element, not <" + in_oRoot.getTagName() + ">");
		Modifier oModifier = new Modifier();
		// The type is uppercased before QueryType.valueOf, so type="flat" works; a name that
		// matches no constant throws IllegalArgumentException, and without the attribute the type
		// stays FLAT.
		if (in_oRoot.hasAttribute("type"))
			oModifier.m_eQueryType = QueryType.valueOf(in_oRoot.getAttribute("type").toUpperCase());
		// Only non-CQL query types are accepted by this reader.
		if (oModifier.m_eQueryType == QueryType.CQL)
			throw new IllegalArgumentException("a CQL modifier is not a <modifier> of type CQL");
		oModifier.m_strDatasetID = attr(in_oRoot, "dataObject");
		oModifier.m_strSubjectArea = attr(in_oRoot, "subjectArea");
		oModifier.m_strQueryName = attr(in_oRoot, "queryName");
		oModifier.m_strQueryId = attr(in_oRoot, "queryId");
		oModifier.m_strDataSourceName = attr(in_oRoot, "dataSource");
		// Locale.forLanguageTag takes tags such as en-US; without the attribute the Modifier keeps
		// the JVM default locale.
		if (in_oRoot.hasAttribute("locale"))
			oModifier.m_oLocale = Locale.forLanguageTag(in_oRoot.getAttribute("locale"));
		// An absent boolean attribute reads as false, since parseBoolean(null) is false, and only
		// the text true, in any case, reads as true.
		oModifier.m_bDistinct = Boolean.parseBoolean(attr(in_oRoot, "distinct"));
		oModifier.m_bSelectAllFields = Boolean.parseBoolean(attr(in_oRoot, "selectAll"));
		// These defaults match the Modifier's own: -1 means no row limit or no paging bound, and 0
		// means no top-N.
		oModifier.m_iMaxRows = intAttr(in_oRoot, "maxRows", -1);
		oModifier.m_iTopN = intAttr(in_oRoot, "topN", 0);
		oModifier.m_iBeginRowNum = intAttr(in_oRoot, "beginRow", -1);
		oModifier.m_iEndRowNum = intAttr(in_oRoot, "endRow", -1);

		// parameters first: expressions anywhere may refer to them
		Map<String, Parameter> mapParameters = new HashMap<String, Parameter>();
		// Every <parameters> element is read, and each child element in it is a parameter whatever
		// its tag; this pass runs before the main loop, so a <param> may come before its
		// declaration in the document.
		for (Element oParameters : children(in_oRoot, "parameters"))
		{
			for (Element oElement : children(oParameters, null))
			{
				Parameter.DataType eType = oElement.hasAttribute("type") ? Parameter.DataType.valueOf(oElement.getAttribute("type").toUpperCase()) : Parameter.DataType.STRING;
				List<Object> lstValues = readValues(oElement, eType.toDataTypes());
				// Exactly one value is stored unwrapped; zero or several are stored as the list,
				// so two <value> children give a two-element list.
				Parameter oParameter = new Parameter(requiredAttr(oElement, "name"), eType, lstValues.size() == 1 ? lstValues.get(0) : lstValues);
				oModifier.m_lstParameters.add(oParameter);
				// A repeated name replaces the earlier entry in the lookup map, while both stay in
				// the modifier's parameter list.
				mapParameters.put(oParameter.getName(), oParameter);
			}
		}

		// Children are handled in document order. A repeated <filter>, <groupFilter>, <activeNow>,
		// <scheduledQuery> or <opaqueSql> overwrites the earlier one, while <select>, <groupings>,
		// <sorts> and <lookups> add to what came before.
		for (Element oElement : children(in_oRoot, null))
		{
			String strTag = oElement.getTagName();
			// Parameters were already read in the first pass.
			if ("parameters".equals(strTag))
				continue;
			else if ("datasetFields".equals(strTag))
			{
				// Field names map to their declared type; once any field is declared,
				// Modifier.getDatasetField returns null for names not listed.
				for (Element oField : children(oElement, "field"))
					oModifier.m_mapDatasetFields.put(requiredAttr(oField, "name"), new DatasetField(DataTypes.valueOf(requiredAttr(oField, "type").toUpperCase())));
			}
			else if ("select".equals(strTag))
				readSelectList(oElement, oModifier.m_lstRecordFields, mapParameters);
			else if ("filter".equals(strTag))
				oModifier.m_oFilterExpression = readFilter(single(oElement), mapParameters);
			else if ("groupFilter".equals(strTag))
				oModifier.m_oGroupFilter = readExpression(single(oElement), mapParameters);
			else if ("groupings".equals(strTag))
				readGroupings(oElement, oModifier.m_oGroupings, mapParameters);
			else if ("sorts".equals(strTag))
			{
				// A sort with neither an order nor a sort attribute is ascending.
				for (Element oSort : children(oElement, "sort"))
					oModifier.m_lstSortInfo.add(new SortInfo(requiredAttr(oSort, "field"), sortOrder(oSort, SortOrder.ASC)));
			}
			else if ("lookups".equals(strTag))
			{
				for (Element oLookup : children(oElement, "lookup"))
				{
					// Key lists split on commas with surrounding spaces dropped, so "A, B" gives
					// two keys, and LookupInfo throws when the two lists differ in length. A
					// second lookup for the same field replaces the first.
					oModifier.m_mapLookupInfo.put(requiredAttr(oLookup, "field"), new LookupInfo(requiredAttr(oLookup, "dataset"),
						requiredAttr(oLookup, "alias"), requiredAttr(oLookup, "column"), requiredAttr(oLookup, "primaryKeys").split("\\s*,\\s*"),
						requiredAttr(oLookup, "foreignKeys").split("\\s*,\\s*")));
				}
			}
			else if ("activeNow".equals(strTag))
				oModifier.m_oActiveNowSettings = readActiveNow(oElement);
			else if ("scheduledQuery".equals(strTag))
			{
				List<RecordFieldInfo> lstFields = new ArrayList<RecordFieldInfo>();
				for (Element oField : children(oElement, "field"))
					lstFields.add(new RecordFieldInfo(requiredAttr(oField, "name"), attr(oField, "alias")));
				// refreshInterval is read as an int and widened to Long, 0 when absent; refreshOn
				// and refreshEvery are required here.
				ScheduledQuery oScheduledQuery = new ScheduledQuery(requiredAttr(oElement, "name"), lstFields,
					Long.valueOf(intAttr(oElement, "refreshInterval", 0)), requiredAttr(oElement, "refreshOn"), requiredAttr(oElement, "refreshEvery"));
				oScheduledQuery.setStartImmediate(Boolean.parseBoolean(attr(oElement, "startImmediate")));
				oModifier.m_oScheduledQuery = oScheduledQuery;
			}
			else if ("opaqueSql".equals(strTag))
				oModifier.m_strOpaqueSql = oElement.getTextContent().trim();
			else
				throw new IllegalArgumentException("unknown element <" + strTag + "> in <modifier>");
		}

		// This is checked only after all children are read, since <opaqueSql> can stand anywhere
		// among them.
		if (oModifier.m_strDatasetID == null && !oModifier.isOpaque())
			throw new IllegalArgumentException("a modifier needs a dataObject or an <opaqueSql>");
		// The measure is resolved last because a measure given by aggregate id needs the last
		// level's aggregates, which <groupings> fills in the loop above.
		if (in_oRoot.hasAttribute("topNMeasure"))
			oModifier.m_iTopNMeasure = topNMeasure(in_oRoot.getAttribute("topNMeasure"), oModifier.m_oGroupings.getLast());
		return oModifier;
	}

	private static void readSelectList(Element in_oSelect, List<RecordFieldInfo> in_lstFields, Map<String, Parameter> in_mapParameters)
	{
		// Field and calculated entries keep document order, which becomes the select order.
		for (Element oField : children(in_oSelect, null))
		{
			if ("field".equals(oField.getTagName()))
				in_lstFields.add(new RecordFieldInfo(requiredAttr(oField, "name"), attr(oField, "alias")));
			else if ("calculated".equals(oField.getTagName()))
			{
				String strName = requiredAttr(oField, "name");
				// inSelectList is true unless the attribute is exactly false: an absent attribute
				// gives true, and so does FALSE in capitals. displayName falls back to the field
				// name.
				in_lstFields.add(new CalculatedRecordFieldInfo(strName, oField.hasAttribute("displayName") ? oField.getAttribute("displayName") : strName,
					readExpression(single(oField), in_mapParameters), !"false".equals(attr(oField, "inSelectList"))));
			}
			else
				throw new IllegalArgumentException("unknown element <" + oField.getTagName() + "> in <select>");
		}
	}

	private static void readGroupings(Element in_oElement, Groupings in_oGroupings, Map<String, Parameter> in_mapParameters)
	{
		// Each <level> is appended after level 0, which the Groupings constructor already made, so
		// the first <level> becomes level 1.
		for (Element oLevel : children(in_oElement, "level"))
		{
			Group oGroup = new Group();
			for (Element oColumn : children(oLevel, "group"))
			{
				// A <group> with no child element is a plain column; with one child it is a
				// calculated grouping, and with more, single() throws.
				Expression oExpression = children(oColumn, null).isEmpty() ? null : readExpression(single(oColumn), in_mapParameters);
				oGroup.add(new GroupRecordFieldInfo(requiredAttr(oColumn, "column"), oExpression, sortOrder(oColumn, SortOrder.NONE)));
			}
			in_oGroupings.add(oGroup);
		}
		// Aggregates go on whatever level is last once the levels above are added; with no <level>
		// that is level 0, the grand total.
		Group oLast = in_oGroupings.getLast();
		for (Element oAggregate : children(in_oElement, "aggregate"))
		{
			Expression oExpression = readExpression(single(oAggregate), in_mapParameters);
			// Only an <agg> yields an AggregateExpression, so any other element here throws.
			if (!(oExpression instanceof AggregateExpression))
				throw new IllegalArgumentException("<aggregate> " + attr(oAggregate, "id") + " must hold an <agg>");
			oLast.getAggregates().add(new GroupField(requiredAttr(oAggregate, "id"), oExpression));
		}
		// Calculated aggregates accept any expression and follow the aggregates in getGroupFields.
		for (Element oAggregate : children(in_oElement, "calculatedAggregate"))
			oLast.getCalculatedAggregates().add(new GroupField(requiredAttr(oAggregate, "id"), readExpression(single(oAggregate), in_mapParameters)));
	}

	/** The index of the top-N measure in the group fields of the last level: given as a number or as an aggregate id. */
	private static int topNMeasure(String in_strMeasure, Group in_oLast)
	{
		// A numeric string is taken as the index as it stands, so -1 means no measure.
		if (in_strMeasure.matches("-?\\d+"))
			return Integer.parseInt(in_strMeasure);
		List<GroupField> lstFields = in_oLast.getGroupFields();
		// Positions count the aggregates first, then the calculated aggregates: with aggregates s
		// and c and calculated aggregate r, the id r gives 2.
		for (int i = 0; i < lstFields.size(); i++)
		{
			if (lstFields.get(i).getFieldID().equals(in_strMeasure))
				return i;
		}
		throw new IllegalArgumentException("topNMeasure " + in_strMeasure + " is not an aggregate");
	}

	private static ActiveNowSettings readActiveNow(Element in_oElement)
	{
		String strField = requiredAttr(in_oElement, "field");
		// A period attribute selects the periodic kind, with offset defaulting to 1; the period
		// name is uppercased for Period.valueOf.
		if (in_oElement.hasAttribute("period"))
			return new PeriodicActiveNowSettings(strField, Period.valueOf(in_oElement.getAttribute("period").toUpperCase()), intAttr(in_oElement, "offset", 1));
		// Units are lowercased to match the enum constants, and default to seconds when absent.
		AbsoluteActiveNowSettings.AbsoluteTimeUnit eUnit = in_oElement.hasAttribute("unit")
			? AbsoluteActiveNowSettings.AbsoluteTimeUnit.valueOf(in_oElement.getAttribute("unit").toLowerCase()) : AbsoluteActiveNowSettings.AbsoluteTimeUnit.seconds;
		// minimumAge is required and is converted to seconds, so minimumAge 3 with unit minutes
		// gives 180; interval defaults to 0.
		return new AbsoluteActiveNowSettings(strField, eUnit.toSeconds(Integer.parseInt(requiredAttr(in_oElement, "minimumAge"))), intAttr(in_oElement, "interval", 0));
	}

	private static FilterExpression readFilter(Element in_oElement, Map<String, Parameter> in_mapParameters)
	{
		// Any expression element is read first and then rejected if it is not a condition, so a
		// <field> or <const> here throws.
		Expression oExpression = readExpression(in_oElement, in_mapParameters);
		if (!(oExpression instanceof FilterExpression))
			throw new IllegalArgumentException("<" + in_oElement.getTagName() + "> is not a condition");
		return (FilterExpression)oExpression;
	}

	private static Expression readExpression(Element in_oElement, Map<String, Parameter> in_mapParameters)
	{
		String strTag = in_oElement.getTagName();
		// The direct child elements are fetched once, for the branches that need them.
		List<Element> lstChildren = children(in_oElement, null);
		// Each branch returns as soon as its tag matches. Const and list values use the type
		// attribute, STRING when absent, and special values are SpecialValue names in any case.
		if ("field".equals(strTag))
		{
			// datetimeWithLike is false unless given as true; dataObject is set only when the
			// attribute is present.
			FieldID oField = new FieldID(requiredAttr(in_oElement, "name"), Boolean.parseBoolean(attr(in_oElement, "datetimeWithLike")));
			if (in_oElement.hasAttribute("dataObject"))
				oField.setDataObject(in_oElement.getAttribute("dataObject"));
			return oField;
		}
		else if ("const".equals(strTag))
			return new ConstantExpression(value(in_oElement.getTextContent(), dataType(in_oElement)));
		else if ("null".equals(strTag))
			return new ConstantExpression(DBNull.value);
		else if ("special".equals(strTag))
			return new ConstantExpression(SpecialValue.valueOf(requiredAttr(in_oElement, "value").toUpperCase()));
		else if ("list".equals(strTag))
			return new ConstantExpression(readValues(in_oElement, dataType(in_oElement)));
		else if ("param".equals(strTag))
		{
			// Parameters resolve through the map built by readModifier, and the constant keeps
			// both the value and the parameter's name.
			Parameter oParameter = in_mapParameters.get(requiredAttr(in_oElement, "name"));
			if (oParameter == null)
				throw new IllegalArgumentException("unknown parameter " + in_oElement.getAttribute("name"));
			return new ConstantExpression(oParameter.getValue(), oParameter.getName());
		}
		else if ("func".equals(strTag))
			return new FunctionExpression(CalculatedFieldFunction.valueOf(requiredAttr(in_oElement, "name").toUpperCase()), readAll(lstChildren, in_mapParameters));
		else if ("math".equals(strTag))
		{
			Expression[] aOperands = readAll(lstChildren, in_mapParameters);
			// Math always takes exactly two child operands, the first one on the left of op.
			if (aOperands.length != 2)
				throw new IllegalArgumentException("<math> needs two operands");
			return new MathExpression(aOperands[0], Operator.valueOf(requiredAttr(in_oElement, "op").toUpperCase()), aOperands[1]);
		}
		else if ("agg".equals(strTag))
			return new AggregateExpression(readExpression(single(in_oElement), in_mapParameters), aggregateOperation(requiredAttr(in_oElement, "op")), attr(in_oElement, "alias"));
		else if ("case".equals(strTag))
			return readCase(in_oElement, lstChildren, in_mapParameters);
		else if ("compare".equals(strTag))
		{
			Expression[] aOperands = readAll(lstChildren, in_mapParameters);
			ComparisonOperator eOperator = ComparisonOperator.valueOf(requiredAttr(in_oElement, "op").toUpperCase());
			// NULL and NOTNULL take one operand and every other operator takes two, so a <compare
			// op="null"> with two children throws.
			if (aOperands.length != (eOperator == ComparisonOperator.NULL || eOperator == ComparisonOperator.NOTNULL ? 1 : 2))
				throw new IllegalArgumentException("<compare op=\"" + eOperator + "\"> has " + aOperands.length + " operands");
			// For one-operand operators the right side is passed as null.
			return new ComparisonExpression(aOperands[0], eOperator, aOperands.length > 1 ? aOperands[1] : null, Boolean.parseBoolean(attr(in_oElement, "datetimeWithLike")));
		}
		else if ("and".equals(strTag) || "or".equals(strTag))
		{
			if (lstChildren.size() < 2)
				throw new IllegalArgumentException("<" + strTag + "> needs two conditions or more");
			// Conditions fold to the left: and over a, b, c gives ((a AND b) AND c), and each
			// child must itself be a condition.
			FilterExpression oFilter = readFilter(lstChildren.get(0), in_mapParameters);
			for (int i = 1; i < lstChildren.size(); i++)
				oFilter = new LogicalExpression(oFilter, LogicalOperator.valueOf(strTag.toUpperCase()), readFilter(lstChildren.get(i), in_mapParameters));
			return oFilter;
		}
		else if ("not".equals(strTag))
			return new UnaryExpression(UnaryOperator.NOT, readFilter(single(in_oElement), in_mapParameters));
		// This is reached by any tag that no branch above matched, such as a <value> placed in an
		// expression.
		throw new IllegalArgumentException("unknown expression element <" + strTag + ">");
	}

	/** &lt;case&gt;[&lt;on&gt;column&lt;/on&gt;] (&lt;when&gt;..&lt;/when&gt;&lt;then&gt;..&lt;/then&gt;)+ [&lt;else&gt;..&lt;/else&gt;]&lt;/case&gt; */
	private static Expression readCase(Element in_oElement, List<Element> in_lstChildren, Map<String, Parameter> in_mapParameters)
	{
		Expression oColumn = null;
		// Without an <else>, rows that match no <when> get a NULL constant.
		Expression oElse = new ConstantExpression(DBNull.value);
		List<Expression> lstWhen = new ArrayList<Expression>();
		List<Expression> lstThen = new ArrayList<Expression>();
		// Each part must hold exactly one element. <when> and <then> are collected separately and
		// pair up by their order, and a repeated <on> or <else> keeps the last one.
		for (Element oPart : in_lstChildren)
		{
			Expression oExpression = readExpression(single(oPart), in_mapParameters);
			String strTag = oPart.getTagName();
			if ("on".equals(strTag))
				oColumn = oExpression;
			else if ("when".equals(strTag))
				lstWhen.add(oExpression);
			else if ("then".equals(strTag))
				lstThen.add(oExpression);
			else if ("else".equals(strTag))
				oElse = oExpression;
			else
				throw new IllegalArgumentException("unknown element <" + strTag + "> in <case>");
		}
		// At least one <when> is required.
		if (lstWhen.isEmpty())
			throw new IllegalArgumentException("<case> needs a <when>");
		return new CaseExpression(oColumn, lstWhen.toArray(new Expression[0]), lstThen.toArray(new Expression[0]), oElse);
	}

	private static AggregateOperations aggregateOperation(String in_strName)
	{
		// op is compared to each constant's name ignoring case, so no uppercasing is needed; no
		// match throws.
		for (AggregateOperations eOperation : AggregateOperations.values())
		{
			if (eOperation.name().equalsIgnoreCase(in_strName))
				return eOperation;
		}
		throw new IllegalArgumentException("unknown aggregate " + in_strName);
	}

	private static Expression[] readAll(List<Element> in_lstElements, Map<String, Parameter> in_mapParameters)
	{
		Expression[] aExpressions = new Expression[in_lstElements.size()];
		// Operands keep document order.
		for (int i = 0; i < aExpressions.length; i++)
			aExpressions[i] = readExpression(in_lstElements.get(i), in_mapParameters);
		return aExpressions;
	}

	/** The values of a &lt;list&gt; or &lt;parameter&gt;: &lt;value&gt;text&lt;/value&gt;, &lt;all/&gt;, &lt;null/&gt;, &lt;blank/&gt; and &lt;now/&gt;. */
	private static List<Object> readValues(Element in_oElement, DataTypes in_eType)
	{
		List<Object> lstValues = new ArrayList<Object>();
		for (Element oValue : children(in_oElement, null))
		{
			// A <value> is converted by the element type; any other tag is uppercased and read as
			// a SpecialValue name, so <now/> becomes the NOW constant and an unknown tag throws.
			if ("value".equals(oValue.getTagName()))
				lstValues.add(value(oValue.getTextContent(), in_eType));
			else
				lstValues.add(SpecialValue.valueOf(oValue.getTagName().toUpperCase()));
		}
		return lstValues;
	}

	private static DataTypes dataType(Element in_oElement)
	{
		return in_oElement.hasAttribute("type") ? DataTypes.valueOf(in_oElement.getAttribute("type").toUpperCase()) : DataTypes.STRING;
	}

	private static Object value(String in_strText, DataTypes in_eType)
	{
		// Non-string types trim the text before converting; the default branch, which covers
		// STRING among others, returns the text untouched, spaces included.
		switch (in_eType)
		{
			case INTEGER:
				return Convert.toInteger(in_strText.trim());
			case ITERID:
				return Convert.toLong(in_strText.trim());
			case DECIMAL:
				return Convert.toDecimal(in_strText.trim());
			case FLOAT:
				return Convert.toDouble(in_strText.trim());
			case BOOLEAN:
				return Convert.toBoolean(in_strText.trim());
			case DATETIME:
			case TIMESTAMP:
				return Convert.toDateTime(in_strText.trim());
			default:
				return in_strText;
		}
	}

	private static SortOrder sortOrder(Element in_oElement, SortOrder in_eDefault)
	{
		// order takes precedence over sort; DOM getAttribute yields an empty string for a missing
		// attribute, which selects the caller's default.
		String strOrder = in_oElement.hasAttribute("order") ? in_oElement.getAttribute("order") : in_oElement.getAttribute("sort");
		return strOrder.isEmpty() ? in_eDefault : SortOrder.valueOf(strOrder.toUpperCase());
	}

	/** The only child element of in_oElement. */
	private static Element single(Element in_oElement)
	{
		List<Element> lstChildren = children(in_oElement, null);
		// Zero or several child elements both throw, with the count in the message.
		if (lstChildren.size() != 1)
			throw new IllegalArgumentException("<" + in_oElement.getTagName() + "> must hold one element, not " + lstChildren.size());
		return lstChildren.get(0);
	}

	/** The child elements of in_oElement with the tag in_strTag, or all of them if it is null. */
	public static List<Element> children(Element in_oElement, String in_strTag)
	{
		List<Element> lstChildren = new ArrayList<Element>();
		// Only direct children are walked; text, comment and other non-element nodes are skipped.
		for (Node oNode = in_oElement.getFirstChild(); oNode != null; oNode = oNode.getNextSibling())
		{
			if (oNode instanceof Element && (in_strTag == null || in_strTag.equals(((Element)oNode).getTagName())))
				lstChildren.add((Element)oNode);
		}
		return lstChildren;
	}

	private static String attr(Element in_oElement, String in_strName)
	{
		// Returns null rather than the empty string that getAttribute gives for a missing
		// attribute, so callers can tell absent from empty.
		return in_oElement.hasAttribute(in_strName) ? in_oElement.getAttribute(in_strName) : null;
	}

	private static String requiredAttr(Element in_oElement, String in_strName)
	{
		// An attribute that is present but empty passes this check.
		if (!in_oElement.hasAttribute(in_strName))
			throw new IllegalArgumentException("<" + in_oElement.getTagName() + "> needs the attribute " + in_strName);
		return in_oElement.getAttribute(in_strName);
	}

	private static int intAttr(Element in_oElement, String in_strName, int in_iDefault)
	{
		// The value is trimmed before parsing; a non-number throws NumberFormatException, itself
		// an IllegalArgumentException.
		return in_oElement.hasAttribute(in_strName) ? Integer.parseInt(in_oElement.getAttribute(in_strName).trim()) : in_iDefault;
	}
}

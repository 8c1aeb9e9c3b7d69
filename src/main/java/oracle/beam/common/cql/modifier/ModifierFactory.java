/*
 * Turns a cqlModifier XML string into a Modifier tree. createModifier parses the text, and
 * readModifier checks the root, copies its attributes and dispatches each child element by tag to
 * readProject, readSource, readWindow or readPattern. readSource calls readModifier again for
 * subqueries, so modifiers nest. The small helpers turn blank attributes into null and blank text
 * into errors, and unknown builds the error for an unexpected tag.
 */
package oracle.beam.common.cql.modifier;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads a CQL modifier from a &lt;cqlModifier&gt; document (the format is described in README). Malformed XML
 * ends in a SAXException, a document that does not fit the format in an IllegalArgumentException.
 */
public class ModifierFactory
{
	public static Modifier createModifier(String in_strModifierXml) throws Exception
	{
		if (in_strModifierXml == null)
			throw new IllegalArgumentException("no CQL modifier");
		DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
		// With this feature set, a document carrying a DOCTYPE fails inside parse with a
		// SAXException, before readModifier sees it.
		oFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return readModifier(oFactory.newDocumentBuilder().parse(new InputSource(new StringReader(in_strModifierXml))).getDocumentElement());
	}

	private static Modifier readModifier(Element in_oRoot)
	{
		// This check also applies to every subquery, because readSource passes its single child
		// straight to this method.
		if (!"cqlModifier".equals(in_oRoot.getTagName()))
			throw new IllegalArgumentException("a CQL modifier must be a <cqlModifier> element, not <" + in_oRoot.getTagName() + ">");
		Modifier oModifier = new Modifier();
		oModifier.m_strName = attr(in_oRoot, "name");
		oModifier.m_strQueryId = attr(in_oRoot, "queryId");
		oModifier.m_strSubjectArea = attr(in_oRoot, "subjectArea");
		oModifier.m_strDatasetID = attr(in_oRoot, "dataObject");
		String strStream = attr(in_oRoot, "stream");
		// Case is ignored, so "IStream" sets the istream flag. When the attribute is absent, all
		// three flags stay null.
		if (strStream != null)
		{
			switch (strStream.toLowerCase())
			{
				case "istream":
					oModifier.m_bIStream = Boolean.TRUE;
					break;
				case "rstream":
					oModifier.m_bRStream = Boolean.TRUE;
					break;
				case "dstream":
					oModifier.m_bDStream = Boolean.TRUE;
					break;
				default:
					throw new IllegalArgumentException("stream must be istream, rstream or dstream, not " + strStream);
			}
		}
		// Children are handled in document order. Repeated source, where, primaryKey, window and
		// pattern elements accumulate, while a later opaqueCql, project or withQuery replaces an
		// earlier one.
		for (Element oElement : oracle.beam.common.modifier.ModifierFactory.children(in_oRoot, null))
		{
			switch (oElement.getTagName())
			{
				case "opaqueCql":
					oModifier.m_strOpaqueCql = text(oElement);
					break;
				case "project":
					oModifier.m_oProject = readProject(oElement);
					break;
				case "source":
					oModifier.m_lstSource.add(readSource(oElement));
					break;
				case "where":
					// The filter is created only on the first where, so a modifier without
					// predicates returns null from getFilter.
					if (oModifier.m_oFilter == null)
						oModifier.m_oFilter = new FilterT();
					oModifier.m_oFilter.m_oPredicates.m_lstPredicate.add(text(oElement));
					break;
				case "primaryKey":
					if (oModifier.m_oPrimaryKey == null)
						oModifier.m_oPrimaryKey = new PrimaryKeyT();
					oModifier.m_oPrimaryKey.m_oPrimaryKeyList.m_lstKey.add(text(oElement));
					break;
				case "window":
					oModifier.m_lstWindow.add(readWindow(oElement));
					break;
				case "pattern":
					oModifier.m_lstPattern.add(readPattern(oElement));
					break;
				case "withQuery":
					oModifier.m_oWithQuery = oracle.beam.common.modifier.ModifierFactory.readWithQuery(oElement);
					break;
				default:
					throw unknown(oElement);
			}
		}
		// Opaque CQL and sources may both be present; only having neither is refused.
		if (oModifier.m_strOpaqueCql == null && oModifier.m_lstSource.isEmpty())
			throw new IllegalArgumentException("a CQL modifier needs <opaqueCql> or at least one <source>");
		return oModifier;
	}

	private static ProjectT readProject(Element in_oElement)
	{
		ProjectT oProject = new ProjectT();
		// Boolean.valueOf gives true only for "true" in any case, so a missing attribute or "yes"
		// gives false.
		oProject.m_bDistinct = Boolean.valueOf(attr(in_oElement, "distinct"));
		// Record fields always exist, even when the project has no field element.
		oProject.m_oRecordFields = new ProjectT.RecordFields();
		for (Element oElement : oracle.beam.common.modifier.ModifierFactory.children(in_oElement, null))
		{
			switch (oElement.getTagName())
			{
				case "field":
					oProject.m_oRecordFields.m_lstRecordField.add(text(oElement));
					break;
				case "groupBy":
					if (oProject.m_oGroupList == null)
						oProject.m_oGroupList = new ProjectT.GroupList();
					oProject.m_oGroupList.m_lstGroupBy.add(text(oElement));
					break;
				case "having":
					oProject.m_strHavingClause = text(oElement);
					break;
				case "orderBy":
					// A second orderBy replaces the first one, including its rows limit.
					oProject.m_oOrderByList = new ProjectT.OrderByList();
					oProject.m_oOrderByList.m_oRows = intAttr(oElement, "rows");
					for (Element oSort : oracle.beam.common.modifier.ModifierFactory.children(oElement, null))
					{
						if (!"sort".equals(oSort.getTagName()))
							throw unknown(oSort);
						OrderByAttrT oAttr = new OrderByAttrT();
						oAttr.m_strName = text(oSort);
						// oneOf compares in lower case but keeps the text as written, so
						// order="DESC" is stored as "DESC".
						oAttr.m_strOrder = oneOf(oSort, "order", "asc", "desc");
						oAttr.m_strNulls = oneOf(oSort, "nulls", "first", "last");
						oProject.m_oOrderByList.m_lstOrderByAttr.add(oAttr);
					}
					break;
				default:
					throw unknown(oElement);
			}
		}
		return oProject;
	}

	private static SourceT readSource(Element in_oElement)
	{
		SourceT oSource = new SourceT();
		oSource.m_strId = required(in_oElement, "id");
		oSource.m_strDataObject = attr(in_oElement, "dataObject");
		oSource.m_strAlias = attr(in_oElement, "alias");
		List<Element> lstChildren = oracle.beam.common.modifier.ModifierFactory.children(in_oElement, null);
		// With dataObject and no children, this is a plain source. Without dataObject and with
		// exactly one child, it is a subquery. Every other combination throws, for example
		// dataObject plus a child, or no dataObject with zero or two children.
		if (oSource.m_strDataObject == null && lstChildren.size() == 1)
			oSource.m_oSubquery = readModifier(lstChildren.get(0));
		else if (oSource.m_strDataObject == null || !lstChildren.isEmpty())
			throw new IllegalArgumentException("<source id=\"" + oSource.m_strId + "\"> needs either dataObject or one <cqlModifier> subquery");
		return oSource;
	}

	private static WindowT readWindow(Element in_oElement)
	{
		WindowT oWindow = new WindowT();
		// The source id is only required here. It is not matched against the modifier's sources.
		oWindow.m_strSource = required(in_oElement, "source");
		oWindow.m_strType = required(in_oElement, "type");
		// This call only validates the type; the stored type keeps its original case.
		oneOf(in_oElement, "type", "now", "unbounded", "rows", "range", "range-time", "slide", "partition", "constant-slide", "current-period");
		oWindow.m_strPartitionBy = attr(in_oElement, "partitionBy");
		// Every parameter is read whatever the type, and the ones a type does not use stay null.
		WindowT.RangeParams oParams = new WindowT.RangeParams();
		oParams.m_oRows = intAttr(in_oElement, "rows");
		oParams.m_oTimevalue = intAttr(in_oElement, "timeValue");
		oParams.m_strTimeunit = attr(in_oElement, "timeUnit");
		oParams.m_strTimefield = attr(in_oElement, "timeField");
		oParams.m_oSlidevalue = intAttr(in_oElement, "slideValue");
		oParams.m_strSlideunit = attr(in_oElement, "slideUnit");
		oParams.m_strStarttime = attr(in_oElement, "startTime");
		oParams.m_strEndtime = attr(in_oElement, "endTime");
		oWindow.m_oRangeParams = oParams;
		return oWindow;
	}

	private static PatternT readPattern(Element in_oElement)
	{
		PatternT oPattern = new PatternT();
		oPattern.m_strSource = required(in_oElement, "source");
		oPattern.m_strAlias = attr(in_oElement, "alias");
		// hasAttribute separates an absent flag (null) from a given one, so allMatches="no" gives
		// false rather than null.
		oPattern.m_bPatternSkip = in_oElement.hasAttribute("allMatches") ? Boolean.valueOf(attr(in_oElement, "allMatches")) : null;
		oPattern.m_bIncludeTimerEvents = in_oElement.hasAttribute("includeTimerEvents") ? Boolean.valueOf(attr(in_oElement, "includeTimerEvents")) : null;
		oPattern.m_strDuration = attr(in_oElement, "duration");
		oPattern.m_strSubsetExpr = attr(in_oElement, "subset");
		// All three lists always exist, so callers get empty lists rather than null.
		oPattern.m_oDefineList = new PatternT.DefineList();
		oPattern.m_oMeasureList = new PatternT.MeasureList();
		oPattern.m_oPartitionByList = new PatternT.PartitionByList();
		for (Element oElement : oracle.beam.common.modifier.ModifierFactory.children(in_oElement, null))
		{
			switch (oElement.getTagName())
			{
				case "expr":
					oPattern.m_strPatternExpr = text(oElement);
					break;
				case "define":
					oPattern.m_oDefineList.m_lstDefineAttr.add(text(oElement));
					break;
				case "measure":
					oPattern.m_oMeasureList.m_lstMeasureAttr.add(text(oElement));
					break;
				case "partitionBy":
					oPattern.m_oPartitionByList.m_lstPartitionAttr.add(text(oElement));
					break;
				default:
					throw unknown(oElement);
			}
		}
		// Measures and partition columns may be empty, but an expression and at least one define
		// are required.
		if (oPattern.m_strPatternExpr == null || oPattern.m_oDefineList.m_lstDefineAttr.isEmpty())
			throw new IllegalArgumentException("a <pattern> needs an <expr> and at least one <define>");
		return oPattern;
	}

	private static String attr(Element in_oElement, String in_strName)
	{
		// DOM getAttribute answers an empty string for a missing attribute, so missing and blank
		// both become null.
		String strValue = in_oElement.getAttribute(in_strName).trim();
		return strValue.isEmpty() ? null : strValue;
	}

	private static String required(Element in_oElement, String in_strName)
	{
		String strValue = attr(in_oElement, in_strName);
		if (strValue == null)
			throw new IllegalArgumentException("<" + in_oElement.getTagName() + "> needs the attribute " + in_strName);
		return strValue;
	}

	private static Integer intAttr(Element in_oElement, String in_strName)
	{
		String strValue = attr(in_oElement, in_strName);
		try
		{
			// "30" passes. "1.5" and values beyond int range throw NumberFormatException, which is
			// rethrown naming the attribute and element.
			return strValue == null ? null : Integer.valueOf(strValue);
		}
		catch (NumberFormatException oException)
		{
			throw new IllegalArgumentException(in_strName + " of <" + in_oElement.getTagName() + "> must be a whole number, not " + strValue, oException);
		}
	}

	private static String oneOf(Element in_oElement, String in_strName, String... in_astrValues)
	{
		String strValue = attr(in_oElement, in_strName);
		// An absent attribute is accepted and returns null. Otherwise the lower-cased value must
		// be in the list.
		if (strValue == null || List.of(in_astrValues).contains(strValue.toLowerCase()))
			return strValue;
		throw new IllegalArgumentException(in_strName + " must be one of " + List.of(in_astrValues) + ", not " + strValue);
	}

	private static String text(Element in_oElement)
	{
		// getTextContent includes the text of nested elements, and whitespace-only content counts
		// as empty.
		String strText = in_oElement.getTextContent().trim();
		if (strText.isEmpty())
			throw new IllegalArgumentException("<" + in_oElement.getTagName() + "> is empty");
		return strText;
	}

	private static IllegalArgumentException unknown(Element in_oElement)
	{
		return new IllegalArgumentException("unexpected <" + in_oElement.getTagName() + "> in <" + ((Element)in_oElement.getParentNode()).getTagName() + ">");
	}
}

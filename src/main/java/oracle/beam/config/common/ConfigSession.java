/*
 * Reads one XML definitions file into five in-memory tables and answers lookups from them. The
 * tables hold data objects by name in file order, security filters by data object and role, roles
 * by user, grant keys, and data sources. Each public method that reads these tables is
 * synchronized and goes through load(), which clears and refills all of them while m_bLoaded is
 * false, so reload() only clears that flag. Parents, logical sources and join sides are resolved
 * against the data object map as it fills, so the file must define a data object before any data
 * object that refers to it. Filters are parsed by ModifierFactory into expression trees and then
 * flattened into Filter entries and branches by readFilter and addToFilter.
 */
package oracle.beam.config.common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import oracle.beam.BeamProperties;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.expressions.ComparisonOperator;
import oracle.beam.common.expressions.ComparisonExpression;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.FieldID;
import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.common.expressions.LogicalExpression;
import oracle.beam.common.expressions.LogicalOperator;
import oracle.beam.common.modifier.ModifierFactory;
import oracle.beam.common.security.SecurityUtils;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.BeamDataObject.IColumn;
import oracle.beam.config.model.dataobject.DataType;
import oracle.beam.config.model.dataobject.DerivedDataObject;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObjectJoinType;
import oracle.beam.config.model.dataobject.PhysicalDataObject;
import oracle.beam.config.model.dataobject.calculated.CalculatedField;
import oracle.beam.config.model.query.Filter;
import oracle.beam.config.model.query.FilterEntry;
import oracle.beam.config.model.security.Action;
import oracle.beam.service.BeamServiceLocator;

/**
 * The server's configuration ("composerAPIService"): data object definitions, security filters by role, the
 * roles of each user, the actions granted to roles and the opaque data sources, read from one XML file (the
 * setting beam.definitions, or the path given) on first use and again after reload(). README describes the file.
 */
public class ConfigSession
{
	/** The security filter given when a data object has security filters but none for the user's roles. */
	public static final String c_strDefaultSecurity = "BAM_DEFAULT_SECURITY";

	/**
	 * When null, the path is read from beam.definitions at each load, so changing the setting and
	 * calling reload() makes the session read the newly named file.
	 */
	private final String m_strPath;
	/**
	 * Set only after a load finishes without an exception; after a failed load it stays false, so
	 * the next lookup clears the tables and tries again.
	 */
	private boolean m_bLoaded;
	/**
	 * Insertion order is file order, which decides which data object a cleaned-name lookup in
	 * findDataObjectByName returns.
	 */
	private final Map<String, BeamDataObject> m_mapDataObjects = new LinkedHashMap<String, BeamDataObject>();
	/**
	 * Keyed by the data object's name as written, then by role; a later securityFilter for the
	 * same role replaces the earlier one.
	 */
	private final Map<String, Map<String, Filter>> m_mapSecurityFilters = new HashMap<String, Map<String, Filter>>();
	private final Map<String, List<String>> m_mapUserRoles = new HashMap<String, List<String>>();
	/**
	 * Each key is role|action|dataObject, one for every combination of a grant's three lists;
	 * roles="a,b" actions="READ" dataObjects="X" adds a|READ|X and b|READ|X.
	 */
	private final Set<String> m_oGrants = new HashSet<String>();
	/**
	 * Maps a name to the trimmed items of the jndi attribute, in file order.
	 */
	private final Map<String, String[]> m_mapDataSources = new LinkedHashMap<String, String[]>();

	/** A session on the file that the setting beam.definitions names when it is read. */
	public ConfigSession()
	{
		this(null);
	}

	public ConfigSession(String in_strPath)
	{
		m_strPath = in_strPath;
	}

	/** The server's session, the service "composerAPIService". */
	public static ConfigSession getService() throws BeamException
	{
		return (ConfigSession)BeamServiceLocator.getInstance().getService("composerAPIService");
	}

	/** Forgets what was read; the next call reads the file again. */
	public synchronized void reload()
	{
		m_bLoaded = false;
	}

	/** The data object of that name (or cleaned name), or null. */
	public synchronized BeamDataObject findDataObjectByName(String in_strName) throws BeamException
	{
		load();
		// An exact name match wins, and the loop only fills in when there is none; the first data
		// object in file order whose cleaned name matches is taken, so "Sales_Orders" also finds
		// "Sales Orders".
		BeamDataObject oDataObject = m_mapDataObjects.get(in_strName);
		for (BeamDataObject oCandidate : m_mapDataObjects.values())
		{
			if (oDataObject == null && oCandidate.getCleanedName().equals(in_strName))
				oDataObject = oCandidate;
		}
		return oDataObject;
	}

	/**
	 * Copies of the security filters of the data object for the current user's roles, by role. When the data
	 * object has security filters and none is for those roles, the filter c_strDefaultSecurity returns no rows.
	 */
	public synchronized Map<String, Filter> getSecurityFiltersForQuery(String in_strDataObjectName) throws BeamException
	{
		Map<String, Filter> mapResult = new LinkedHashMap<String, Filter>();
		BeamDataObject oDataObject = findDataObjectByName(in_strDataObjectName);
		// Filters are stored under the real name, so a cleaned name is resolved first; an unknown
		// data object, or one without securityFilter elements, gets an empty map and no
		// restriction.
		Map<String, Filter> mapFilters = oDataObject != null ? m_mapSecurityFilters.get(oDataObject.getName()) : null;
		if (mapFilters == null)
			return mapResult;
		boolean bCovered = false;
		// A role that has a stored filter counts as covered even when that filter's expression is
		// null; such a filter adds no entry, so the result can then be empty with no default
		// filter.
		for (String strRole : getRolesForUser(null))
		{
			Filter oFilter = mapFilters.get(strRole);
			bCovered |= oFilter != null;
			if (oFilter != null && oFilter.getExpression() != null)
				mapResult.put(strRole, (Filter)oFilter.clone());
		}
		if (!bCovered)
		{
			// Built anew on each call, so callers may change it without touching the stored
			// tables.
			Filter oNoRows = new Filter(LogicalOperator.AND);
			oNoRows.getEntries().add(new FilterEntry(null, ComparisonOperator.EQ, Integer.valueOf(0)));
			mapResult.put(c_strDefaultSecurity, oNoRows);
		}
		return mapResult;
	}

	/** The roles of the user (null: the current user); empty when it has none. */
	public synchronized List<String> getRolesForUser(String in_strUser) throws BeamException
	{
		load();
		// A null user falls back to SecurityUtils.getCurrentUserName(). A user missing from the
		// file has no roles, so every grant check is false and any data object with security
		// filters gives the default filter.
		List<String> lstRoles = m_mapUserRoles.get(in_strUser != null ? in_strUser : SecurityUtils.getCurrentUserName());
		// Returns a copy, so callers cannot change the stored role lists.
		return lstRoles != null ? new ArrayList<String>(lstRoles) : new ArrayList<String>();
	}

	/** Whether a role of the current user is granted the action on the data object (name or cleaned name). */
	public synchronized boolean isDataObjectAccessAllowed(String in_strDataObjectName, Action in_eAction) throws BeamException
	{
		BeamDataObject oDataObject = findDataObjectByName(in_strDataObjectName);
		// Grant keys use names as written, so a cleaned name is first resolved to the real name;
		// an unknown name is checked as given, which still lets a "*" grant match.
		String strDataObject = oDataObject != null ? oDataObject.getName() : in_strDataObjectName;
		for (String strRole : getRolesForUser(null))
		{
			// Four keys are tried per role. For role r asking READ on Sales they are r|READ|Sales,
			// r|READ|*, r|*|Sales and r|*|*, and the first that is present returns true.
			for (String strAction : new String[] {in_eAction.name(), "*"})
			{
				for (String strGranted : new String[] {strDataObject, "*"})
				{
					if (m_oGrants.contains(strRole + "|" + strAction + "|" + strGranted))
						return true;
				}
			}
		}
		return false;
	}

	/** The opaque data sources: name to JNDI names. */
	public synchronized Map<String, String[]> getDataSources() throws BeamException
	{
		load();
		// The map is copied, but the arrays in it are the stored ones.
		return new LinkedHashMap<String, String[]>(m_mapDataSources);
	}

	private void load() throws BeamException
	{
		if (m_bLoaded)
			return;
		// Cleared before parsing so that a reload never mixes old and new definitions.
		m_mapDataObjects.clear();
		m_mapSecurityFilters.clear();
		m_mapUserRoles.clear();
		m_oGrants.clear();
		m_mapDataSources.clear();
		String strPath = m_strPath != null ? m_strPath : BeamProperties.getProperty("beam.definitions");
		if (strPath == null)
			throw new BeamException("DefinitionsNotRead", "beam.definitions", "the setting is missing");
		try
		{
			Element oRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(strPath)).getDocumentElement();
			for (Element oElement : ModifierFactory.children(oRoot, null))
			{
				// A tag not handled below aborts the whole load with an InvalidDefinition error.
				switch (oElement.getTagName())
				{
					case "user":
						// The roles attribute may be absent; the DOM then gives an empty string,
						// which list turns into no roles. A later user element with the same name
						// replaces the earlier one.
						m_mapUserRoles.put(required(oElement, "name"), list(oElement.getAttribute("roles")));
						break;
					case "grant":
						// All three attributes are required, and each may hold a comma-separated
						// list.
						for (String strRole : list(required(oElement, "roles")))
							for (String strAction : list(required(oElement, "actions")))
								for (String strDataObject : list(required(oElement, "dataObjects")))
									m_oGrants.add(strRole + "|" + strAction + "|" + strDataObject);
						break;
					case "dataSource":
						m_mapDataSources.put(required(oElement, "name"), list(required(oElement, "jndi")).toArray(new String[0]));
						break;
					case "dataObject":
						readDataObject(oElement);
						break;
					default:
						throw invalid(oElement, "unknown element");
				}
			}
		}
		catch (BeamException e)
		{
			// Rethrown unchanged so that definition errors keep their own message instead of being
			// wrapped.
			throw e;
		}
		catch (Exception e)
		{
			// Covers parser and I/O errors and others from reading, such as an unknown DataType or
			// join type name, and reports the file path with them.
			throw new BeamException(e, "DefinitionsNotRead", strPath, e.toString());
		}
		m_bLoaded = true;
	}

	private void readDataObject(Element in_oElement) throws Exception
	{
		String strName = required(in_oElement, "name");
		String strAlias = attribute(in_oElement, "alias");
		String strOwner = attribute(in_oElement, "owner");
		String strType = attribute(in_oElement, "type");
		BeamDataObject oDataObject;
		// A missing type means physical. A derived object needs an earlier parent, an external one
		// needs a table, and fact is true only for "true" in any case.
		if (strType == null || strType.equals("physical"))
			oDataObject = new PhysicalDataObject(strName, strAlias, strOwner);
		else if (strType.equals("derived"))
			oDataObject = new DerivedDataObject(strName, strAlias, strOwner, dataObject(in_oElement, required(in_oElement, "parent")));
		else if (strType.equals("external"))
			oDataObject = new ExternalDataObject(strName, strAlias, strOwner, attribute(in_oElement, "jndi"), attribute(in_oElement, "schema"),
				required(in_oElement, "table"), attribute(in_oElement, "dimDO"), Boolean.parseBoolean(in_oElement.getAttribute("fact")));
		else if (strType.equals("logical"))
			oDataObject = readLogicalDataObject(in_oElement, new LogicalDataObject(strName, strAlias, strOwner,
				Boolean.parseBoolean(in_oElement.getAttribute("includeCFinView"))));
		else
			throw invalid(in_oElement, "unknown data object type " + strType);

		// Derived and external data objects are PhysicalDataObjects, so they read column elements
		// here; logical ones got their columns in readLogicalDataObject.
		if (oDataObject instanceof PhysicalDataObject)
		{
			PhysicalDataObject oPhysical = (PhysicalDataObject)oDataObject;
			for (Element oColumn : ModifierFactory.children(in_oElement, "column"))
			{
				// The type must be an exact DataType constant name, such as VARCHAR; any other
				// value makes valueOf throw, and load wraps the exception.
				DataType eType = DataType.valueOf(required(oColumn, "type"));
				if (oPhysical instanceof ExternalDataObject)
					((ExternalDataObject)oPhysical).addColumn(required(oColumn, "name"), eType, attribute(oColumn, "externalName"));
				else
					oPhysical.addColumn(required(oColumn, "name"), eType);
			}
			// A derived object without column elements gets new columns with its parent's names
			// and types. The parent was read earlier, so its columns are complete by then.
			if (oPhysical instanceof DerivedDataObject && oPhysical.getColumns().isEmpty())
			{
				for (IColumn oColumn : ((DerivedDataObject)oPhysical).getParent().getColumns())
					oPhysical.addColumn(oColumn.getName(), oColumn.getDataType());
			}
		}
		// Read after the columns because readFilter resolves each field against this data object's
		// columns.
		for (Element oSecurityFilter : ModifierFactory.children(in_oElement, "securityFilter"))
		{
			Map<String, Filter> mapFilters = m_mapSecurityFilters.computeIfAbsent(strName, k -> new HashMap<String, Filter>());
			mapFilters.put(required(oSecurityFilter, "role"), readFilter(oSecurityFilter, oDataObject));
		}
		// Stored last, so a data object cannot name itself as parent or source, and one that fails
		// is left out. A duplicate name replaces the value but keeps the first position.
		m_mapDataObjects.put(strName, oDataObject);
	}

	private LogicalDataObject readLogicalDataObject(Element in_oElement, LogicalDataObject in_oDataObject) throws Exception
	{
		for (Element oSource : ModifierFactory.children(in_oElement, "source"))
		{
			BeamDataObject oSourceObject = dataObject(oSource, required(oSource, "dataObject"));
			// Derived and external data objects count as physical here, so they are accepted as
			// sources.
			if (!(oSourceObject instanceof PhysicalDataObject))
				throw invalid(oSource, "a logical data object's source must not be logical");
			in_oDataObject.getDataObjects().add((PhysicalDataObject)oSourceObject);
		}
		if (in_oDataObject.getDataObjects().isEmpty())
			throw invalid(in_oElement, "a logical data object needs a source");
		for (Element oColumn : ModifierFactory.children(in_oElement, "column"))
		{
			String strSource = attribute(oColumn, "dataObject");
			// A column element without dataObject refers to the first source.
			BeamDataObject oSource = strSource != null ? dataObject(oColumn, strSource) : in_oDataObject.getDataObjects().get(0);
			String strColumn = attribute(oColumn, "column");
			String strName = attribute(oColumn, "name");
			// Either attribute may be left out, each defaulting to the other. column="AMT" gives
			// logical column AMT, and name="Total" column="AMT" gives Total over AMT; with both
			// missing the lookup fails with an error.
			in_oDataObject.addColumn(strName != null ? strName : strColumn, column(oColumn, oSource, strColumn != null ? strColumn : strName));
		}
		// With no column elements, every source's columns are taken in source order, and a name
		// already used is prefixed. For example, a second ID from source Customer becomes
		// Customer_ID.
		if (in_oDataObject.getAllColumns().isEmpty())
		{
			for (PhysicalDataObject oSource : in_oDataObject.getDataObjects())
			{
				for (IColumn oColumn : oSource.getColumns())
				{
					boolean bTaken = in_oDataObject.getAllColumns().findByName(oColumn.getName()) != null;
					in_oDataObject.addColumn(bTaken ? oSource.getName() + "_" + oColumn.getName() : oColumn.getName(), oColumn);
				}
			}
		}
		for (Element oJoinElement : ModifierFactory.children(in_oElement, "join"))
		{
			// The type, if given, must be a LogicalDataObjectJoinType constant name; otherwise
			// InnerJoin is used.
			String strType = attribute(oJoinElement, "type");
			LogicalDataObject.LogicalJoin oJoin = new LogicalDataObject.LogicalJoin(
				strType != null ? LogicalDataObjectJoinType.valueOf(strType) : LogicalDataObjectJoinType.InnerJoin);
			// Both sides are resolved by name among the data objects defined earlier in the file.
			BeamDataObject oLeft = dataObject(oJoinElement, required(oJoinElement, "left"));
			BeamDataObject oRight = dataObject(oJoinElement, required(oJoinElement, "right"));
			for (Element oOn : ModifierFactory.children(oJoinElement, "on"))
			{
				// Each on element adds one pair at the same index, keeping the left and right
				// lists the same length.
				oJoin.getLeftColumns().add(column(oOn, oLeft, required(oOn, "left")));
				oJoin.getRightColumns().add(column(oOn, oRight, required(oOn, "right")));
			}
			if (oJoin.getLeftColumns().isEmpty())
				throw invalid(oJoinElement, "a join needs an <on> element");
			in_oDataObject.addJoin(oJoin);
		}
		for (Element oField : ModifierFactory.children(in_oElement, "calculatedField"))
		{
			// Exactly one child element is allowed, and it is read as the field's expression.
			List<Element> lstExpression = ModifierFactory.children(oField, null);
			if (lstExpression.size() != 1)
				throw invalid(oField, "a calculated field holds one expression element");
			in_oDataObject.getCalculatedFields().add(new CalculatedField(required(oField, "name"), ModifierFactory.readExpression(lstExpression.get(0))));
		}
		// Each filter element replaces the previous one, so the last counts; its fields resolve
		// against the logical columns.
		for (Element oFilter : ModifierFactory.children(in_oElement, "filter"))
			in_oDataObject.setFilter(readFilter(oFilter, in_oDataObject));
		return in_oDataObject;
	}

	/** A filter element holding one condition in the modifier's forms (compare, and, or), as entries and branches. */
	private static Filter readFilter(Element in_oElement, BeamDataObject in_oDataObject) throws Exception
	{
		List<Element> lstCondition = ModifierFactory.children(in_oElement, null);
		if (lstCondition.size() != 1)
			throw invalid(in_oElement, "a filter holds one condition element");
		FilterExpression oCondition = ModifierFactory.readFilter(lstCondition.get(0));
		// An AND/OR root sets the filter's own operator, and a lone comparison becomes a one-entry
		// AND filter.
		LogicalOperator eOperator = oCondition instanceof LogicalExpression ? ((LogicalExpression)oCondition).getOperator() : LogicalOperator.AND;
		Filter oFilter = new Filter(eOperator);
		addToFilter(oFilter, eOperator, oCondition, in_oElement, in_oDataObject);
		return oFilter;
	}

	/** Adds the comparisons joined by in_eOperator as entries, other AND/OR parts as branches. */
	private static void addToFilter(Filter in_oFilter, LogicalOperator in_eOperator, FilterExpression in_oCondition, Element in_oElement,
		BeamDataObject in_oDataObject) throws Exception
	{
		if (in_oCondition instanceof LogicalExpression)
		{
			LogicalExpression oLogical = (LogicalExpression)in_oCondition;
			Filter oTarget = in_oFilter;
			// The same operator as the parent merges into it, and a different one opens a branch.
			// For (a=1 AND b=2) OR c=3, the root is OR, an AND branch holds a and b, and c=3 is a
			// root entry.
			if (oLogical.getOperator() != in_eOperator)
			{
				oTarget = new Filter(oLogical.getOperator());
				in_oFilter.getBranches().add(oTarget);
			}
			addToFilter(oTarget, oLogical.getOperator(), oLogical.getLeftExpression(), in_oElement, in_oDataObject);
			addToFilter(oTarget, oLogical.getOperator(), oLogical.getRightExpression(), in_oElement, in_oDataObject);
			return;
		}
		if (!(in_oCondition instanceof ComparisonExpression) || !(((ComparisonExpression)in_oCondition).getExpressionColumn() instanceof FieldID))
			throw invalid(in_oElement, "a stored filter holds comparisons of a field, joined by and/or");
		ComparisonExpression oComparison = (ComparisonExpression)in_oCondition;
		// The field must be a column of this data object, and the entry records that column's
		// name.
		IColumn oColumn = column(in_oElement, in_oDataObject, ((FieldID)oComparison.getExpressionColumn()).getFieldName());
		Object oValue = oComparison.getExpressionValue();
		// A compared field becomes its IColumn, a constant is unwrapped, and any other value is
		// stored as it is.
		if (oValue instanceof FieldID)
			oValue = column(in_oElement, in_oDataObject, ((FieldID)oValue).getFieldName());
		else if (oValue instanceof ConstantExpression)
			oValue = ((ConstantExpression)oValue).getConstant();
		in_oFilter.getEntries().add(new FilterEntry(oColumn.getName(), oComparison.getOperator(), oValue));
	}

	private BeamDataObject dataObject(Element in_oElement, String in_strName) throws BeamException
	{
		// Looks only at data objects already read, which is why the file's order matters.
		BeamDataObject oDataObject = m_mapDataObjects.get(in_strName);
		if (oDataObject == null)
			throw invalid(in_oElement, "data object " + in_strName + " is not defined before");
		return oDataObject;
	}

	private static IColumn column(Element in_oElement, BeamDataObject in_oDataObject, String in_strName) throws BeamException
	{
		// Matches the exact column name only, not the cleaned one.
		IColumn oColumn = in_oDataObject.getColumns().findByName(in_strName);
		if (oColumn == null)
			throw invalid(in_oElement, "data object " + in_oDataObject.getName() + " has no column " + in_strName);
		return oColumn;
	}

	private static BeamException invalid(Element in_oElement, String in_strProblem)
	{
		// DOM getAttribute returns an empty string for an absent attribute, so the tag is shown
		// without a name in that case.
		String strName = in_oElement.getAttribute("name");
		return new BeamException("InvalidDefinition", "<" + in_oElement.getTagName() + (strName.isEmpty() ? ">" : " name=\"" + strName + "\">"), in_strProblem);
	}

	private static String attribute(Element in_oElement, String in_strName)
	{
		String strValue = in_oElement.getAttribute(in_strName);
		// An empty attribute is treated the same as a missing one.
		return strValue.isEmpty() ? null : strValue;
	}

	private static String required(Element in_oElement, String in_strName) throws BeamException
	{
		String strValue = attribute(in_oElement, in_strName);
		if (strValue == null)
			throw invalid(in_oElement, "attribute " + in_strName + " is missing");
		return strValue;
	}

	/** The items of a comma-separated list, trimmed. */
	private static List<String> list(String in_strText)
	{
		List<String> lstItems = new ArrayList<String>();
		// Blank items are dropped, so " a, ,b" gives [a, b] and an empty string gives an empty
		// list.
		for (String strItem : in_strText.split(","))
		{
			if (!strItem.trim().isEmpty())
				lstItems.add(strItem.trim());
		}
		return lstItems;
	}
}

package oracle.beam.common.modifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.config.model.parameter.Parameter;

/**
 * A SQL query definition over one data object (or opaque SQL): select list, calculated fields, groupings with
 * aggregates, filters, sorts, row limits, lookups and report parameters. ModifierFactory reads it from XML and
 * fills the fields of this package.
 */
public class Modifier implements IModifier, Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The fields are package-private so that ModifierFactory can fill them directly.
	 */
	QueryType m_eQueryType = QueryType.FLAT;
	String m_strDatasetID;
	String m_strSubjectArea;
	String m_strQueryName;
	String m_strQueryId;
	String m_strDataSourceName;
	String m_strOpaqueSql;
	Locale m_oLocale = Locale.getDefault();
	boolean m_bDistinct;
	boolean m_bSelectAllFields;
	/**
	 * -1 for maxRows, topNMeasure and the row bounds means unset.
	 */
	int m_iMaxRows = -1;
	int m_iTopN;
	int m_iTopNMeasure = -1;
	int m_iBeginRowNum = -1;
	int m_iEndRowNum = -1;
	final List<RecordFieldInfo> m_lstRecordFields = new ArrayList<RecordFieldInfo>();
	final Map<String, DatasetField> m_mapDatasetFields = new LinkedHashMap<String, DatasetField>();
	final Groupings m_oGroupings = new Groupings();
	final List<SortInfo> m_lstSortInfo = new ArrayList<SortInfo>();
	final Map<String, LookupInfo> m_mapLookupInfo = new LinkedHashMap<String, LookupInfo>();
	final List<Parameter> m_lstParameters = new ArrayList<Parameter>();
	FilterExpression m_oFilterExpression;
	Expression m_oGroupFilter;
	ScheduledQuery m_oScheduledQuery;
	ActiveNowSettings m_oActiveNowSettings;

	@Override
	public QueryType getQueryType()
	{
		return m_eQueryType;
	}

	@Override
	public boolean isOpaque()
	{
		// A modifier is opaque exactly when opaque SQL was given.
		return m_strOpaqueSql != null;
	}

	public String getOpaqueSql()
	{
		return m_strOpaqueSql;
	}

	/** The name of the data source an opaque query runs on; null for the default one. */
	@Override
	public String getDataSourceName()
	{
		return m_strDataSourceName;
	}

	/** The name of the queried data object. */
	@Override
	public String getDatasetID()
	{
		return m_strDatasetID;
	}

	@Override
	public String getSubjectArea()
	{
		return m_strSubjectArea;
	}

	@Override
	public String getQueryName()
	{
		return m_strQueryName;
	}

	@Override
	public String getQueryId()
	{
		return m_strQueryId;
	}

	public Locale getLocale()
	{
		return m_oLocale;
	}

	@Override
	public FilterExpression getFilterExpression()
	{
		return m_oFilterExpression;
	}

	@Override
	public void setFilterExpression(FilterExpression in_oFilterExpression)
	{
		m_oFilterExpression = in_oFilterExpression;
	}

	/** The HAVING expression of a grouped query, or null. */
	public Expression getGroupFilter()
	{
		return m_oGroupFilter;
	}

	public boolean getDistinct()
	{
		return m_bDistinct;
	}

	/** True for SELECT * when the select list is empty. */
	public boolean getSelectAllFields()
	{
		return m_bSelectAllFields;
	}

	/** The select list, calculated fields included (those not in the select list too). */
	public RecordFieldInfo[] getRecordField()
	{
		// A new array on each call.
		return m_lstRecordFields.toArray(new RecordFieldInfo[m_lstRecordFields.size()]);
	}

	public List<RecordFieldInfo> getRecordFields()
	{
		return m_lstRecordFields;
	}

	public RecordFieldInfo getRecordFieldInfo(String in_strColumnID)
	{
		for (RecordFieldInfo oField : m_lstRecordFields)
		{
			// The match is exact and case-sensitive, unlike DataObject.getColumn. The first field
			// of that name wins.
			if (oField.getFieldName().equals(in_strColumnID))
				return oField;
		}
		return null;
	}

	public boolean containsCalcField(String in_strFieldName)
	{
		return getCalculatedField(in_strFieldName) != null;
	}

	/** The calculated field of this name, null if the name is not one of a calculated field. */
	public CalculatedRecordFieldInfo getCalculatedField(String in_strFieldName)
	{
		RecordFieldInfo oField = getRecordFieldInfo(in_strFieldName);
		return oField instanceof CalculatedRecordFieldInfo ? (CalculatedRecordFieldInfo)oField : null;
	}

	/**
	 * The field of the queried dataset of this name; null if the modifier declares dataset fields and this is
	 * not one. A modifier that declares none takes every name for a dataset field of unknown type.
	 */
	public DatasetField getDatasetField(String in_strFieldName)
	{
		// With no declared fields, each call returns a new DatasetField of null type, never null.
		if (m_mapDatasetFields.isEmpty())
			return new DatasetField(null);
		return m_mapDatasetFields.get(in_strFieldName);
	}

	/** The grouping levels; level 0 is the total, the last level holds the aggregates. */
	public Groupings getGroupInfo()
	{
		return m_oGroupings;
	}

	public boolean getContainsAggregates()
	{
		// Only the last level holds aggregates, so only it is checked.
		return !m_oGroupings.getLast().getGroupFields().isEmpty();
	}

	/** The number of rows to return, -1 for all. */
	public int getMaxRows()
	{
		return m_iMaxRows;
	}

	/** The number of top rows (by the top-N measure when grouped) to return, 0 for all. */
	public int getTopN()
	{
		return m_iTopN;
	}

	/** The index of the top-N measure in the last level's getGroupFields(), -1 for none. */
	public int getTopNMeasure()
	{
		return m_iTopNMeasure;
	}

	public boolean isPaged()
	{
		// Paging needs both bounds; one alone is ignored.
		return m_iBeginRowNum >= 0 && m_iEndRowNum >= 0;
	}

	public int getBeginRowNum()
	{
		return m_iBeginRowNum;
	}

	public int getEndRowNum()
	{
		return m_iEndRowNum;
	}

	public SortInfo[] getSortInfo()
	{
		return m_lstSortInfo.toArray(new SortInfo[m_lstSortInfo.size()]);
	}

	/** The looked-up fields by field name. */
	public Map<String, LookupInfo> getLookupInfo()
	{
		return m_mapLookupInfo;
	}

	public List<Parameter> getParameters()
	{
		return m_lstParameters;
	}

	/** The schedule the query runs on as a CQL scheduled query, null if it is not one. */
	public ScheduledQuery getScheduledQuery()
	{
		return m_oScheduledQuery;
	}

	@Override
	public void setScheduledQuery(ScheduledQuery in_oScheduledQuery)
	{
		m_oScheduledQuery = in_oScheduledQuery;
	}

	public ActiveNowSettings getActiveNowSettings()
	{
		return m_oActiveNowSettings;
	}

	/** A deep copy: query builders change the expressions they render, so a copy must share none. */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// A copy through Java serialization. Every object reachable from the modifier must be
		// Serializable, or the NotSerializableException (an IOException) ends in
		// CloneNotSupportedException.
		try
		{
			ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
			try (ObjectOutputStream oOut = new ObjectOutputStream(oBytes))
			{
				oOut.writeObject(this);
			}
			try (ObjectInputStream oIn = new ObjectInputStream(new ByteArrayInputStream(oBytes.toByteArray())))
			{
				return oIn.readObject();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			CloneNotSupportedException oException = new CloneNotSupportedException(e.toString());
			// Keeps the original exception as the cause.
			oException.initCause(e);
			throw oException;
		}
	}
}

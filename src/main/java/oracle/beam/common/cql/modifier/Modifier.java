package oracle.beam.common.cql.modifier;

import java.util.ArrayList;
import java.util.List;

import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.common.modifier.IModifier;
import oracle.beam.common.modifier.QueryType;
import oracle.beam.common.modifier.ScheduledQuery;
import oracle.beam.common.modifier.WithQuery;

/**
 * A CQL modifier: a continuous query given as CQL parts (select items, sources with windows and patterns,
 * predicates, group/having/order, stream operator, primary key, WITH relation) or as opaque CQL text.
 * common.cql.QueryBuilder renders it; ModifierFactory reads it from XML.
 */
public class Modifier implements IModifier
{
	String m_strName;
	String m_strSubjectArea;
	String m_strDatasetID;
	String m_strQueryId;
	String m_strOpaqueCql;
	/**
	 * The factory sets at most one of the three stream flags to true from the stream attribute.
	 * The other two stay null, not false.
	 */
	Boolean m_bIStream;
	Boolean m_bRStream;
	Boolean m_bDStream;
	/**
	 * This starts as an empty ProjectT with null record fields; a <project> element replaces it.
	 */
	ProjectT m_oProject = new ProjectT();
	final List<SourceT> m_lstSource = new ArrayList<SourceT>();
	/**
	 * This stays null without a <where> element, unlike the project.
	 */
	FilterT m_oFilter;
	PrimaryKeyT m_oPrimaryKey;
	final List<PatternT> m_lstPattern = new ArrayList<PatternT>();
	final List<WindowT> m_lstWindow = new ArrayList<WindowT>();
	WithQuery m_oWithQuery;
	private FilterExpression m_oFilterExpression;

	public String getName()
	{
		return m_strName;
	}

	public String getOpaqueCql()
	{
		return m_strOpaqueCql;
	}

	public Boolean isIStream()
	{
		return m_bIStream;
	}

	public Boolean isRStream()
	{
		return m_bRStream;
	}

	public Boolean isDStream()
	{
		return m_bDStream;
	}

	public ProjectT getProject()
	{
		return m_oProject;
	}

	public List<SourceT> getSource()
	{
		return m_lstSource;
	}

	public FilterT getFilter()
	{
		return m_oFilter;
	}

	public PrimaryKeyT getPrimaryKey()
	{
		return m_oPrimaryKey;
	}

	public List<PatternT> getPattern()
	{
		return m_lstPattern;
	}

	public List<WindowT> getWindow()
	{
		return m_lstWindow;
	}

	public WithQuery getWithQuery()
	{
		return m_oWithQuery;
	}

	@Override
	public QueryType getQueryType()
	{
		return QueryType.CQL;
	}

	@Override
	public boolean isOpaque()
	{
		// The modifier is opaque whenever opaque text is present, even if sources were also given.
		return m_strOpaqueCql != null;
	}

	/** A CQL query runs in the CQL engine, never on a named data source. */
	@Override
	public String getDataSourceName()
	{
		return null;
	}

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
		return m_strName;
	}

	@Override
	public String getQueryId()
	{
		// Without a queryId attribute, the name serves as the id.
		return m_strQueryId != null ? m_strQueryId : m_strName;
	}

	/** A filter set by the query service (security filters); the CQL modifier's own filter is getFilter(). */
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

	/**
	 * A CQL query has no scheduled form, so this keeps nothing: AbstractQueryBuilder.getScheduledCQL refuses CQL
	 * models before it would set one.
	 */
	@Override
	public void setScheduledQuery(ScheduledQuery in_oScheduledQuery)
	{
	}
}

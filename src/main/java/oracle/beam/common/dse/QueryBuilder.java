/*
 * Turns data-object metadata and query modifiers into SQL text. It builds DDL and DML for flex
 * tables, views, synonyms, indexes and sequences, and SELECT queries from a Modifier. Most
 * construct methods fill a local StringBuilder and log the result at FINE. constructSelectQuery
 * appends clauses in a fixed order (select list, aggregates, FROM, WHERE, GROUP BY, HAVING, ORDER
 * BY), calling a protected hook after each; many hooks are empty here so a dialect subclass can
 * fill them. Expression trees are rendered by the overloaded appendExpression dispatcher, while
 * WHERE filters go through appendWhereClause, which expands calculated fields and rewrites NULL,
 * NOT LIKE, special-value and parameter comparisons. A per-thread Processor, set at the start of
 * constructSelectQuery and removed in its finally block, gives helpers the current modifier,
 * calculated field, inline view and outlier post-processor.
 */
package oracle.beam.common.dse;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.dse.OutlierHelper.OutlierInfo;
import oracle.beam.common.dse.Processor.PostProcessorType;
import oracle.beam.common.exceptions.ArgumentException;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.DataObjectNotFoundException;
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
import oracle.beam.common.expressions.DateTime;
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
import oracle.beam.common.model.dataobject.Column;
import oracle.beam.common.model.dataobject.DataObject;
import oracle.beam.common.model.flextable.FlexTable;
import oracle.beam.common.modifier.CalculatedRecordFieldInfo;
import oracle.beam.common.modifier.Group;
import oracle.beam.common.modifier.GroupField;
import oracle.beam.common.modifier.GroupRecordFieldInfo;
import oracle.beam.common.modifier.Groupings;
import oracle.beam.common.modifier.LookupInfo;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.common.modifier.QueryType;
import oracle.beam.common.modifier.RecordFieldInfo;
import oracle.beam.common.modifier.SortInfo;
import oracle.beam.common.modifier.SortOrder;
import oracle.beam.common.security.SecurityUtils;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.BeamObjectList;
import oracle.beam.config.model.SpecialValue;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.BeamDataObject.IColumn;
import oracle.beam.config.model.dataobject.DerivedDataObject;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject.LogicalColumn;
import oracle.beam.config.model.dataobject.LogicalDataObject.LogicalJoin;
import oracle.beam.config.model.dataobject.LogicalDataObjectJoinType;
import oracle.beam.config.model.dataobject.PhysicalDataObject;
import oracle.beam.config.model.dataobject.calculated.CalculatedField;
import oracle.beam.config.model.parameter.Parameter;
import oracle.beam.config.model.query.Filter;
import oracle.beam.config.model.query.FilterEntry;
import oracle.beam.service.BeamServiceLocator;

/**
 * Subclasses must supply NOW rendering, function names and function argument lists. The other
 * protected methods give default SQL that a subclass may override. Several of them (row limiting,
 * internal ID, percent-of-total, rank, AGO, DATEDIFF, the logical security filter) write nothing
 * by default.
 */
public abstract class QueryBuilder
{
  /**
   * Escape character for the ESCAPE clause of hierarchy LIKE filters. escapeLikeWildcards puts it
   * before each _ and %, so those characters in a hierarchy value match literally and only the
   * trailing % added by the caller acts as a wildcard.
   */
  private static final String LIKE_ESCAPE_CHAR     = "!";
  private static final String LIKE_ANY_CHAR        = "_";
  private static final String LIKE_ANY_CHARS       = "%";
  private static final String ESCAPED_LIKE_ANY_CHAR  = LIKE_ESCAPE_CHAR+LIKE_ANY_CHAR;
  private static final String ESCAPED_LIKE_ANY_CHARS = LIKE_ESCAPE_CHAR+LIKE_ANY_CHARS;

  /**
   * Prefix of the 0/1 flag columns BAM_GROUPING_1..n that each tree-map UNION ALL branch selects.
   * The flags tell grouped rows from subtotal rows and are used in the final ORDER BY.
   */
  private static final String BAM_GROUPING_ = "BAM_GROUPING_";
  /**
   * MessageFormat is not thread safe, so each thread gets its own instance. The pattern gives
   * prefix, then the id with no grouping separators, then _column_UC; for example BEAM_, 12 and
   * flex column F give BEAM_12_F_UC. Table creation and the later ALTER TABLE use the same
   * pattern, so a constraint created by one can be dropped by name through the other.
   */
  private static final ThreadLocal<MessageFormat> c_oUniqueConstraintNameFormatter = ThreadLocal.withInitial(() -> new MessageFormat("{0}{1,number,#0}_{2}_UC",Locale.US));
  
  private static Logger s_oLogger = Logger.getLogger(QueryBuilder.class.getName());

  /**
   * Set only by the one-argument constructor. With the no-argument constructor it stays null, so
   * methods that ask it for bind indicators or SQL type strings need the engine-backed form.
   */
  private StorageEngine m_oStorageEngine = null;
  /**
   * Used for EJB lookups of data-object view names and of the internal DataObject behind a flex
   * table.
   */
  private BeamPersistenceClient m_oPersistenceClient = new BeamPersistenceClient();

  /**
   * Holds the Processor of the constructSelectQuery call running on this thread. getProcessor
   * reads it, and the same method removes it in its finally block.
   */
  private ThreadLocal<Processor> m_oCurrentProcessor = new ThreadLocal<Processor>();

  protected Logger getLogger()
  {
    return s_oLogger;
  }

  protected StorageEngine getStorageEngine()
  {
    return m_oStorageEngine;
  }

  public QueryBuilder()
  {
  }

  public QueryBuilder(StorageEngine in_oStorageEngine)
  {
    m_oStorageEngine = in_oStorageEngine;
  }

  /**
   * Renders NOW and ACTIVENOW. Also used for the NOW special value in filters through
   * appendNowSpecialValueExpression.
   */
  protected abstract void appendNowFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception;

  /**
   * DATEDIFF hook. It writes nothing here, so DATEDIFF produces no SQL unless a subclass overrides
   * it.
   */
  protected void appendTimeStampDiffFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
  }

  /**
   * Writes the dialect name of a function. Used by the generic function path and for each nested
   * call that CONCAT produces.
   */
  protected abstract void appendFunctionName(StringBuilder oQueryBuilder, CalculatedFieldFunction function) throws Exception;

  /**
   * Writes only the argument list. appendFunctionExpression has already written the name and the
   * opening parenthesis and closes it afterwards.
   */
  protected abstract void appendFunctionArguments(StringBuilder oQueryBuilder, CalculatedFieldFunction function, Expression[] arguments) throws Exception;

  /**
   * Counts every row visible through the object's view. For example, view SALES gives SELECT
   * COUNT(*) AS SALES_ROWCOUNT FROM SALES.
   */
  public <T extends DataObject> String constructGetRowCountStatement(T in_oDataObject) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(128);

    oStringBuilder.append("SELECT COUNT(*) AS ");
    oStringBuilder.append(in_oDataObject.getViewName());
    oStringBuilder.append("_ROWCOUNT FROM ");
    oStringBuilder.append(in_oDataObject.getViewName());

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Counts the rows where the column is null, read through the object's view and named like the
   * row-count statement, e.g. SALES_ROWCOUNT.
   */
  public <T extends DataObject> String constructGetCountNullRowsStatement(T in_oDataObject, Column in_oColumn) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(128);

    oStringBuilder.append("SELECT COUNT(*) AS ");
    oStringBuilder.append(in_oDataObject.getViewName());
    oStringBuilder.append("_ROWCOUNT FROM ");
    oStringBuilder.append(in_oDataObject.getViewName());
    oStringBuilder.append(" WHERE ");
    oStringBuilder.append(in_oColumn.getName());
    oStringBuilder.append(" IS NULL");

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Builds a view that renames flex-table storage columns to the object's column names, listing
   * system columns first and then user columns. For an object with a parent, rows are limited to
   * those whose hierarchy column starts with this object's hierarchy string.
   */
  public <T extends DataObject> String constructCreateViewStatement(T in_oDataObject) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(512);
    // The flag is shared by both loops, so the first user column still gets a comma when system
    // columns came before it.
    boolean bNeedComma = false;

    oStringBuilder.append("CREATE OR REPLACE VIEW ");
    oStringBuilder.append(in_oDataObject.getViewName());
    oStringBuilder.append(" AS SELECT ");
    for (Column oColumn : in_oDataObject.getSystemColumns())
    {
      if (bNeedComma)
      {
        oStringBuilder.append(", ");
      }
      bNeedComma = true;

      oStringBuilder.append(oColumn.getFlexColumnName());
      oStringBuilder.append(" AS ");
      oStringBuilder.append(oColumn.getName());
    }
    for (Column oColumn : in_oDataObject.getColumns())
    {
      if (bNeedComma)
      {
        oStringBuilder.append(", ");
      }
      bNeedComma = true;

      oStringBuilder.append(oColumn.getFlexColumnName());
      oStringBuilder.append(" AS ");
      oStringBuilder.append(oColumn.getName());
    }

    oStringBuilder.append(" FROM ");
    oStringBuilder.append(in_oDataObject.getFlexTableName());
    if (in_oDataObject.getParent() != null)
    {
      oStringBuilder.append(" WHERE ");
      oStringBuilder.append(DataObject.getHierarchyColumn().getName());
      oStringBuilder.append(" LIKE '");
      // Wildcards inside the hierarchy are escaped, so only the appended % is a wildcard. For
      // example, hierarchy A_1 gives LIKE 'A!_1%' ESCAPE '!'.
      oStringBuilder.append(escapeLikeWildcards(in_oDataObject.getHierarchy()));
      oStringBuilder.append("%' ESCAPE '").append(LIKE_ESCAPE_CHAR).append("'");
    }

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Plain view over the logical object's join select, with no calculated columns.
   */
  public String constructCreateViewStatement(LogicalDataObject in_oLogicalDataObject, String in_strViewName) throws Exception
  {
    return constructCreateViewStatement(in_oLogicalDataObject,in_strViewName,false);
  }

  /**
   * When calculated columns are requested and exist, the join select becomes a subquery and the
   * outer SELECT lists every unique logical column plus each calculated expression under its map
   * key. Otherwise the view is just the join select. Security filters are never added to these
   * views.
   */
  public String constructCreateViewStatement(LogicalDataObject in_oLogicalDataObject, String in_strViewName, boolean in_bAddCalculatedColumns) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(1024);
    boolean bHaveFirst = false;

    oStringBuilder.append("CREATE OR REPLACE VIEW ");
    oStringBuilder.append(in_strViewName);
    oStringBuilder.append(" AS");

    if (in_bAddCalculatedColumns && in_oLogicalDataObject.getCalculatedFields().size() > 0)
    {
      // The map key is the output column name. The value carries the expression rendered into the
      // outer SELECT.
      Map<String,CalculatedRecordFieldInfo> oCalculatedRecordFieldsInfo = CalculatedField.getCalculatedFieldInfo(in_oLogicalDataObject);
      oStringBuilder.append(" SELECT ");
      for (LogicalColumn oLogicalColumn : in_oLogicalDataObject.getAllUniqueColumns())
      {
        if (!bHaveFirst)
          bHaveFirst = true;
        else
          oStringBuilder.append(",");
        oStringBuilder.append(oLogicalColumn.getCleanedName());
      }

      for (Map.Entry<String,CalculatedRecordFieldInfo> oEntry : oCalculatedRecordFieldsInfo.entrySet())
      {
        if (!bHaveFirst)
          bHaveFirst = true;
        else
          oStringBuilder.append(",");

        appendExpression(oStringBuilder, oEntry.getValue().getExpression());
        oStringBuilder.append(" AS ");
        oStringBuilder.append(oEntry.getKey());
      }
      oStringBuilder.append(" FROM (");
      // A null modifier makes constructSelectStatement list all unique columns and reference view
      // names instead of dataset IDs.
      oStringBuilder.append(constructSelectStatement(in_oLogicalDataObject, null, false));
      oStringBuilder.append(")");
    }
    else
    {
      oStringBuilder.append(constructSelectStatement(in_oLogicalDataObject, null, false));
    }

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Builds SELECT ... FROM ... WHERE over the physical objects of a logical object and aliases
   * them A1, A2 ... in list order. With a modifier (query mode), only columns used by the select
   * list or the filter are kept; without one (view mode), all unique columns are listed. Logical
   * joins become JOIN ... ON clauses; with no joins the objects are listed comma-separated. The
   * logical object's own filter and, if asked, per-role security filters are ANDed into WHERE.
   */
  private String constructSelectStatement(LogicalDataObject in_oLogicalDataObject, Modifier in_oModifier, boolean in_bAddSecurityFilters) throws Exception
  {
    Set<String> oSelectColumnSet = new HashSet<String>();
    Set<String> oFilterColumnSet = new HashSet<String>();
    StringBuilder oStringBuilder = new StringBuilder(1024);
    Map<String,String> oDataObjectAliases = new HashMap<String,String>();
    // Alias pattern; index 1 gives A1.
    MessageFormat oAliasFormatter = new MessageFormat("A{0,number}",Locale.US);
    boolean bHaveFirst = false;
    boolean bHaveWhere = false;
    boolean bBuildingQuery = in_oModifier != null;

    if (bBuildingQuery)
    {
      // Filter columns are gathered separately, so a column used only in WHERE is still projected
      // by the inline view.
      oSelectColumnSet.addAll(getColumnSetFromSelectList(in_oModifier));
      if (in_oModifier.getFilterExpression()!=null)
      {
        oFilterColumnSet.addAll(getColumnSetFromExpression(in_oModifier,in_oModifier.getFilterExpression()));
      }
    }
    int iIndex = 0;
    for (PhysicalDataObject oDataObject : in_oLogicalDataObject.getDataObjects())
    {
      // Aliases are keyed by cleaned physical name and numbered from 1 in getDataObjects order.
      // For example, objects ORDERS then CUSTOMERS map to A1 and A2.
      oDataObjectAliases.put(oDataObject.getCleanedName(),oAliasFormatter.format(new Object[]{new Integer(++iIndex)}));
    }
    oStringBuilder.append(" SELECT ");

    List<LogicalColumn> lstLogicalColumns = null;
    // Query mode starts from every logical column and prunes below. View mode takes the
    // unique-column list as it is.
    if (bBuildingQuery)
      lstLogicalColumns = in_oLogicalDataObject.getAllColumns();
    else
      lstLogicalColumns = in_oLogicalDataObject.getAllUniqueColumns();

    bHaveFirst = false;
    for (LogicalColumn oLogicalColumn : lstLogicalColumns)
    {
      // A column is skipped only in query mode, only when the select set is non-empty, and only
      // when neither the select set nor the filter set names it. An empty select set, for example
      // from a query type that collects no fields, keeps every column.
      if (bBuildingQuery && !oSelectColumnSet.isEmpty() && !oSelectColumnSet.contains(oLogicalColumn.getCleanedName()) && !oFilterColumnSet.contains(oLogicalColumn.getCleanedName()))
        continue;

      IColumn oPhysicalColumn = oLogicalColumn.getColumn();

      if (!bHaveFirst)
        bHaveFirst = true;
      else
        oStringBuilder.append(",");

      // Each column is qualified by the alias of the physical object that owns it and renamed to
      // its logical name, e.g. A2.CUST_NAME AS NAME.
      oStringBuilder.append(oDataObjectAliases.get(oPhysicalColumn.getDataObject().getCleanedName()));
      oStringBuilder.append(".");
      oStringBuilder.append(oPhysicalColumn.getCleanedName());
      oStringBuilder.append(" AS ");
      oStringBuilder.append(oLogicalColumn.getCleanedName());
    }

    oStringBuilder.append(" FROM ");

    BeamObjectList<LogicalJoin> oLogicalJoins = in_oLogicalDataObject.getJoins();
    if (oLogicalJoins != null && oLogicalJoins.size() > 0)
    {
      // The first join's first left column picks the driving object. Every ON clause below
      // compares against this same left alias.
      BeamDataObject.IColumn oFactColumn = oLogicalJoins.get(0).getLeftColumns().get(0);
      String strLeftDataObject = oFactColumn.getDataObject().getCleanedName();
      String strLeftAlias = oDataObjectAliases.get(strLeftDataObject);
      // Joined objects are referenced by their view names.
      oStringBuilder.append(m_oPersistenceClient.getEjbSession().getDataObjectViewName(strLeftDataObject));
      appendTableAlias(oStringBuilder, strLeftAlias);

      // Merges joins that share a right-hand object into one entry. The first join for each right
      // object is kept, and the column pairs of later joins are added to its column lists, so each
      // right object gets one JOIN with several ANDed conditions.
      HashMap<String, LogicalJoin> oRHSides = new HashMap<String, LogicalJoin>();

      for (LogicalJoin oLogicalJoin: oLogicalJoins)
      {
          BeamObjectList<BeamDataObject.IColumn> oLeftColumns = oLogicalJoin.getLeftColumns();
          BeamObjectList<BeamDataObject.IColumn> oRightColumns = oLogicalJoin.getRightColumns();
          BeamDataObject.IColumn oDimColumn = oRightColumns.get(0);
          String strRightDataObject = oDimColumn.getDataObject().getCleanedName();
          if (oRHSides.containsKey(strRightDataObject))
          {
            LogicalJoin oFixedLogicalJoin  = oRHSides.get(strRightDataObject);
            BeamObjectList<BeamDataObject.IColumn> oFixedLeftColumns = oFixedLogicalJoin.getLeftColumns();
            BeamObjectList<BeamDataObject.IColumn> oFixedRightColumns = oFixedLogicalJoin.getRightColumns();
            for (BeamDataObject.IColumn oLeftColumn : oLeftColumns)
            {
              oFixedLeftColumns.add(oLeftColumn);
            }
            for (BeamDataObject.IColumn oRightColumn : oRightColumns)
            {
              oFixedRightColumns.add(oRightColumn);
            }
          }
          else
          {
            oRHSides.put(strRightDataObject,oLogicalJoin);
          }
      }

      // The list is rebuilt from a HashMap, so JOIN order follows the map's iteration order, not
      // the configured join order.
      oLogicalJoins = new BeamObjectList<LogicalJoin>();
      for (Map.Entry<String,LogicalJoin> oEntry : oRHSides.entrySet())
      {
        oLogicalJoins.add(oEntry.getValue());
      }

      for (LogicalJoin oLogicalJoin: oLogicalJoins)
      {
         BeamObjectList<BeamDataObject.IColumn> oLeftColumns = oLogicalJoin.getLeftColumns();
         BeamObjectList<BeamDataObject.IColumn> oRightColumns = oLogicalJoin.getRightColumns();
         BeamDataObject.IColumn oDimColumn = oRightColumns.get(0);
         String strRightDataObject = oDimColumn.getDataObject().getCleanedName();
         String strRightAlias = oDataObjectAliases.get(strRightDataObject);
         // For an external object the alias is still keyed by its cleaned name, but the joined
         // view is looked up by its dim object name.
         if (oDimColumn.getDataObject() instanceof ExternalDataObject)
         {
           ExternalDataObject oRightDataObject = (ExternalDataObject)oDimColumn.getDataObject();
           strRightDataObject = oRightDataObject.getDimDOName();
         }

         // Only OuterLeftJoin becomes LEFT OUTER JOIN; every other join type is written as INNER
         // JOIN.
         if (oLogicalJoin.getJoinType() == LogicalDataObjectJoinType.OuterLeftJoin)
          oStringBuilder.append(" LEFT OUTER JOIN ");
         else
          oStringBuilder.append(" INNER JOIN ");

         oStringBuilder.append(m_oPersistenceClient.getEjbSession().getDataObjectViewName(strRightDataObject));
         appendTableAlias(oStringBuilder, strRightAlias);
         // appendTableAlias leaves a trailing space, so ON can follow directly.
         oStringBuilder.append("ON ");

         bHaveFirst = false;
         // Left and right columns pair by index. For example, two pairs give A1.K1=A2.K1 AND
         // A1.K2=A2.K2. There must be at least as many right columns as left ones.
         for(int i=0; i<oLeftColumns.size(); i++)
         {
            BeamDataObject.IColumn oLeftColumn = oLeftColumns.get(i);
            BeamDataObject.IColumn oRightColumn = oRightColumns.get(i);

            if (!bHaveFirst)
              bHaveFirst = true;
            else
              oStringBuilder.append(" AND ");

            oStringBuilder.append(strLeftAlias);
            oStringBuilder.append(".");
            oStringBuilder.append(oLeftColumn.getCleanedName());
            oStringBuilder.append("=");
            oStringBuilder.append(strRightAlias);
            oStringBuilder.append(".");
            oStringBuilder.append(oRightColumn.getCleanedName());
         }
      }
    }
    else
    {
      // With no joins, each physical object is listed comma-separated under its alias, giving a
      // cross join unless a filter links the objects.
      bHaveFirst = false;
      for (PhysicalDataObject oDataObject : in_oLogicalDataObject.getDataObjects())
      {
        String strDataObjectName = null;
        if (!bHaveFirst)
          bHaveFirst = true;
        else
          oStringBuilder.append(",");
        // getSubjectArea returns null in this class, so a prefix appears only when a subclass
        // supplies one.
        if (bBuildingQuery && getSubjectArea(in_oModifier) != null)
        {
          oStringBuilder.append(getSubjectArea(in_oModifier));
          oStringBuilder.append(".");
        }
        // Query mode resolves the last dot-separated part of the name through getDatasetID. View
        // mode asks the persistence client for the view name directly.
        if (bBuildingQuery)
          strDataObjectName = getDatasetID(oDataObject.getCleanedName());
        else
          strDataObjectName = m_oPersistenceClient.getEjbSession().getDataObjectViewName(oDataObject.getCleanedName());
        oStringBuilder.append(strDataObjectName);
        appendTableAlias(oStringBuilder, oDataObjectAliases.get(oDataObject.getCleanedName()));
      }
    }

    // A filter counts only when it has entries or branches, so an empty filter adds no WHERE.
    Filter oFilter = in_oLogicalDataObject.getFilter();
    if (oFilter != null &&
        ((oFilter.getEntries() != null && oFilter.getEntries().size() > 0) ||
         (oFilter.getBranches() != null && oFilter.getBranches().size() > 0)))
    {
      // Opens the clause on first use. Later blocks see bHaveWhere set and join with AND instead.
      if (!bHaveWhere)
      {
        oStringBuilder.append(" WHERE (");
      }
      else
      {
        oStringBuilder.append(" AND (");
      }
      bHaveWhere = true;

      appendFilterExpression(oStringBuilder,oFilter,in_oLogicalDataObject,oDataObjectAliases);
      oStringBuilder.append(")");
    }
    // Security filters are fetched per physical object by name. A derived object also gets its
    // parent's filters, and these are qualified with the derived object's own alias.
    if (in_bAddSecurityFilters)
    {
      for (PhysicalDataObject dataObject: in_oLogicalDataObject.getDataObjects())
      {
         Map<String,Filter> oSecFilters = getSecurityFilters(dataObject.getName());
         bHaveWhere = appendSecurityFilters(oStringBuilder, oSecFilters, oDataObjectAliases, dataObject, bHaveWhere);

         if (dataObject instanceof DerivedDataObject)
         {
           String strParentDOConvertID = ((DerivedDataObject)dataObject).getParent().getName();
           Map<String,Filter> oParentSecFilters = getSecurityFilters(strParentDOConvertID);
           bHaveWhere = appendSecurityFilters(oStringBuilder, oParentSecFilters, oDataObjectAliases, dataObject, bHaveWhere);
         }
      }
    }
    return oStringBuilder.toString();
  }

  /**
   * Appends one parenthesised block for each role whose filter has entries or branches. The first
   * block opens WHERE and the rest are ANDed. The updated flag is returned so the caller can chain
   * calls. The default-security role's expression is rendered as it is; the other roles' filters
   * first have their column names qualified with table aliases.
   */
  private boolean appendSecurityFilters(StringBuilder oStringBuilder, Map<String, Filter> oSecFilters, Map<String, String> oDataObjectAliases, PhysicalDataObject oDataObject, boolean bHaveWhere) throws Exception {
    if (oSecFilters != null && !oSecFilters.isEmpty())
    {
      for (String roleName : oSecFilters.keySet())
      {
        Filter oSecFilter = oSecFilters.get(roleName);
        if (oSecFilter != null && (oSecFilter.getEntries().size() > 0 || oSecFilter.getBranches().size() > 0))
        {
          if (!bHaveWhere)
          {
            oStringBuilder.append(" WHERE (");
          }
          else
          {
            oStringBuilder.append(" AND (");
          }
          bHaveWhere = true;
          if (!roleName.equals(ConfigSession.c_strDefaultSecurity))
          {
            appendFilterExpression(oStringBuilder,oSecFilter,oDataObject,oDataObjectAliases);
          }
          else
          {
            appendExpression(oStringBuilder, oSecFilter.getExpression());
          }
          oStringBuilder.append(")");
        }
      }
    }
    return bHaveWhere;
  }

 /**
  * Pads the alias with a space on each side, so it fits directly between a table name and the next
  * keyword.
  */
 protected void appendTableAlias(StringBuilder oStringBuilder, String strTableName)
  {
    oStringBuilder.append(" ");
    oStringBuilder.append(strTableName);
    oStringBuilder.append(" ");
  }

  /**
   * Returns the dataset field names a modifier reads; used to prune the logical inline view. Flat
   * queries take plain record fields and the fields inside calculated fields in the select list.
   * Group and tree-map queries take grouping fields and the fields inside the aggregates of the
   * last group. Other query types return an empty set, which keeps every column.
   */
  protected Set<String> getColumnSetFromSelectList(Modifier md)
  {
    Set<String> oColumnSet = new HashSet<String>();

    if (md.getQueryType() == QueryType.FLAT)
    {
      RecordFieldInfo[] recordFields = md.getRecordField();

      for (int i = 0; i < recordFields.length; i++)
      {
        RecordFieldInfo oField = recordFields[i];

        // A calculated field that is not in the select list adds nothing to the set.
        if (oField instanceof CalculatedRecordFieldInfo)
        {
          if (((CalculatedRecordFieldInfo)oField).isInSelectList())
            oColumnSet.addAll(getColumnSetFromExpression(md,((CalculatedRecordFieldInfo)oField).getExpression()));
        }
        else
          oColumnSet.add(oField.getFieldName());
      }
    }

    else if (md.getQueryType() == QueryType.GROUP || md.getQueryType() == QueryType.TREEMAP)
    {
        // The bound 1 + size - 1 equals size, so groups 1 through size-1 are scanned and group 0
        // is skipped. For example, with 4 groups, groups 1, 2 and 3 are scanned.
        for (int i=1; i < 1 + md.getGroupInfo().size() - 1; i++)
        {
            for (int j=0; j < md.getGroupInfo().get(i).getCount(); j++)
            {
                GroupRecordFieldInfo grfi = md.getGroupInfo().get(i).get(j);
                RecordFieldInfo rfi = md.getRecordFieldInfo(grfi.getColumnID());

                // A grouping entry is expanded when it is calculated itself or when its record
                // field is a calculated field. Otherwise its column ID is taken as a dataset
                // field.
                if (!grfi.getIsCalculatedField() && !(rfi instanceof CalculatedRecordFieldInfo))
                    oColumnSet.add(grfi.getColumnID());
                else
                {
                    Expression expression;
                    if (grfi.getIsCalculatedField())
                        expression = grfi.getExpression();
                    else
                        expression = ((CalculatedRecordFieldInfo)rfi).getExpression();


                    oColumnSet.addAll(getColumnSetFromExpression(md, expression));
                }
            }

        }

        // Aggregates live on the last group. Their operand fields join the set so the inline view
        // projects them.
        for (GroupField gf : md.getGroupInfo().get(md.getGroupInfo().size() -1).getAggregates())
        {
            oColumnSet.addAll(getColumnSetFromExpression(md, gf.getExpression()));
        }

        for (GroupField gf : md.getGroupInfo().get(md.getGroupInfo().size() -1).getCalculatedAggregates())
        {
            oColumnSet.addAll(getColumnSetFromExpression(md, gf.getExpression()));
        }
    }

    return oColumnSet;
  }

  /**
   * Collects the dataset fields an expression refers to, following calculated fields recursively.
   * A calculated field name is replaced by its inputs, and a name that is neither calculated nor a
   * dataset field is dropped. An expression with no arguments gives an empty set.
   */
  protected Set<String> getColumnSetFromExpression(Modifier md, Expression expression)
  {
    Set<String> oColumnSet = new HashSet<String>();
    List<FieldID> lstFieldID = expression.getAllArguments();

    if (lstFieldID == null) return oColumnSet;

    for (FieldID fieldID : lstFieldID)
    {
      Expression exprCalculatedColumn = getCalculatedFieldColumnSet(md, fieldID.getFieldName(), oColumnSet);
      if (exprCalculatedColumn == null && md.getDatasetField(fieldID.getFieldName()) != null)
      {
          oColumnSet.add(fieldID.getFieldName());
      }
    }

    return oColumnSet;

  }

  /**
   * Looks strColumnID up among the modifier's calculated fields. If it is found, the dataset
   * fields behind it are added to oColumnSet, recursing through nested calculated fields, and the
   * expression is returned; otherwise the method returns null.
   */
  private Expression getCalculatedFieldColumnSet(Modifier md, String strColumnID, Set<String> oColumnSet)
  {
    // The map is rebuilt on every call, once per level of nesting.
    Map<String,Expression> mapCalculatedFieldNameToExpression = getCalculatedFields(md);
    Expression expression =  mapCalculatedFieldNameToExpression.get(strColumnID);
    if (expression == null) return null;

    List<FieldID> lstFieldID = expression.getAllArguments();

    if (lstFieldID == null) return expression;

    for (FieldID fieldID : lstFieldID)
    {
      Expression subExpression = getCalculatedFieldColumnSet(md, fieldID.getFieldName(), oColumnSet);
      if (subExpression == null && md.getDatasetField(fieldID.getFieldName()) != null)
      {
          oColumnSet.add(fieldID.getFieldName());
      }
    }

    return expression;
  }

  /**
   * Qualifies the column names of a clone of the filter with table aliases, then renders the
   * clone's expression.
   */
  private void appendFilterExpression(StringBuilder in_oStringBuilder, Filter in_oFilter, BeamDataObject in_oBeamDataObject, Map<String, String> in_oDataObjectAliases) throws Exception
  {
    Filter oFilter = (Filter)in_oFilter.clone();
    qualifyColumnReferences(oFilter,in_oBeamDataObject,in_oDataObjectAliases);
    appendExpression(in_oStringBuilder,oFilter.getExpression());
  }

  /**
   * Depth-first walk: the entries at this level first, then each branch recursively.
   */
  private void qualifyColumnReferences(Filter in_oFilter, BeamDataObject in_oBeamDataObject, Map<String, String> in_oDataObjectAliases) throws Exception
  {
    for (FilterEntry oFilterEntry : in_oFilter.getEntries())
    {
      qualifyColumnReference(oFilterEntry,in_oBeamDataObject,in_oDataObjectAliases);
    }

    for (Filter oFilter : in_oFilter.getBranches())
    {
      qualifyColumnReferences(oFilter,in_oBeamDataObject,in_oDataObjectAliases);
    }
  }

  /**
   * Rewrites an entry's column as alias.physicalColumn. For a logical object, the logical name is
   * resolved to its owning physical object and column; otherwise the object's own alias and the
   * name as given are used. When the entry's value is itself a column, it is rewritten the same
   * way into a FieldID, so a column-to-column test renders as e.g. A1.PRICE=A2.LIMIT.
   */
  private void qualifyColumnReference(FilterEntry in_oFilterEntry, BeamDataObject in_oBeamDataObject, Map<String, String> in_oDataObjectAliases) throws Exception
  {
    StringBuilder oFixedName = new StringBuilder(128);
    String strPhysicalDataObjectAlias = null;
    String strPhysicalColumn = null;
    if (in_oBeamDataObject instanceof LogicalDataObject)
    {
      // The findByName result is used without a null check, so every filter column must exist in
      // the logical object.
      LogicalColumn oLogicalColumn = ((LogicalDataObject)in_oBeamDataObject).getAllColumns().findByName(in_oFilterEntry.getColumn());
      IColumn oPhysicalColumn = oLogicalColumn.getColumn();
      strPhysicalDataObjectAlias = in_oDataObjectAliases.get(oPhysicalColumn.getDataObject().getCleanedName());
      strPhysicalColumn = oPhysicalColumn.getCleanedName();
    }
    else
    {
      strPhysicalDataObjectAlias = in_oDataObjectAliases.get(in_oBeamDataObject.getCleanedName());
      strPhysicalColumn = in_oFilterEntry.getColumn();
    }
    oFixedName.append(strPhysicalDataObjectAlias);
    oFixedName.append(".");
    oFixedName.append(strPhysicalColumn);
    in_oFilterEntry.setColumn(oFixedName.toString());
    if (in_oFilterEntry.getValue() instanceof IColumn)
    {
      StringBuilder oFixedNameForValue = new StringBuilder(128);
      String strPhysicalDataObjectAliasForValue = null;
      String strPhysicalColumnForValue = null;
      if (in_oBeamDataObject instanceof LogicalDataObject)
      {
        LogicalColumn oLogicalColumn = ((LogicalDataObject)in_oBeamDataObject).getAllColumns().findByName(((IColumn)in_oFilterEntry.getValue()).getName());
        IColumn oPhysicalColumn = oLogicalColumn.getColumn();
        strPhysicalDataObjectAliasForValue = in_oDataObjectAliases.get(oPhysicalColumn.getDataObject().getCleanedName());
        strPhysicalColumnForValue = oPhysicalColumn.getCleanedName();
      }
      else
      {
        strPhysicalDataObjectAliasForValue = in_oDataObjectAliases.get(in_oBeamDataObject.getCleanedName());
        strPhysicalColumnForValue = ((IColumn)in_oFilterEntry.getValue()).getName();
      }
      oFixedNameForValue.append(strPhysicalDataObjectAliasForValue);
      oFixedNameForValue.append(".");
      oFixedNameForValue.append(strPhysicalColumnForValue);
      in_oFilterEntry.setValue(new FieldID(oFixedNameForValue.toString()));
    }
  }

  /**
   * Builds a view over an external table aliased A1, mapping each external column name to its
   * cleaned name. The schema prefix is written only when one is set.
   */
  public String constructCreateViewStatement(ExternalDataObject in_oExternalDataObject, String in_strViewName) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(1024);
    boolean bHaveFirst = false;

    oStringBuilder.append("CREATE OR REPLACE VIEW ");
    oStringBuilder.append(in_strViewName);
    oStringBuilder.append(" AS SELECT ");

    bHaveFirst = false;
    for (IColumn oColumn : in_oExternalDataObject.getAllColumns())
    {
      if (!bHaveFirst)
        bHaveFirst = true;
      else
        oStringBuilder.append(",");

      oStringBuilder.append("A1.");
      oStringBuilder.append(in_oExternalDataObject.getExternalColumnName(oColumn.getCleanedName()));
      oStringBuilder.append(" AS ");
      oStringBuilder.append(oColumn.getCleanedName());
    }

    oStringBuilder.append(" FROM ");

    if (in_oExternalDataObject.getSchema() != null)
    {
      oStringBuilder.append(in_oExternalDataObject.getSchema());
      oStringBuilder.append(".");
    }
    oStringBuilder.append(in_oExternalDataObject.getPhysicalName());
    oStringBuilder.append(" A1");

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Uses the same column mapping as the external view, but identifiers are wrapped in double
   * quotes, which keeps their case, and no alias or schema is used.
   */
  public String constructSelectStatement(ExternalDataObject in_oExternalDataObject) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(1024);
    boolean bHaveFirst = false;

    oStringBuilder.append("SELECT ");

    for (IColumn oColumn : in_oExternalDataObject.getAllColumns())
    {
      if (!bHaveFirst)
        bHaveFirst = true;
      else
        oStringBuilder.append(",");

      oStringBuilder.append("\"");
      oStringBuilder.append(in_oExternalDataObject.getExternalColumnName(oColumn.getCleanedName()));
      oStringBuilder.append("\"");
      oStringBuilder.append(" AS ");
      oStringBuilder.append(oColumn.getCleanedName());
    }

    oStringBuilder.append(" FROM ");

    oStringBuilder.append("\"");
    oStringBuilder.append(in_oExternalDataObject.getPhysicalName());
    oStringBuilder.append("\"");

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Builds a positional INSERT into the flex table of the data object that has the external
   * object's name. It lists one flex column and one ? marker per external column, in getAllColumns
   * order, so bind values must follow that order.
   */
  public String constructInsertStatement(ExternalDataObject in_oExternalDataObject) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(1024);
    boolean bHaveFirst = false;

    DataObject oDataObject = m_oPersistenceClient.getEjbSession().getDataObjectByName(in_oExternalDataObject.getName());

    oStringBuilder.append("INSERT INTO ");
    oStringBuilder.append(oDataObject.getFlexTableName());
    oStringBuilder.append("(");

    for (IColumn oColumn : in_oExternalDataObject.getAllColumns())
    {
      if (!bHaveFirst)
        bHaveFirst = true;
      else
        oStringBuilder.append(",");

      // Every cleaned external column name must exist on the internal data object, because the
      // getColumn result is used directly.
      oStringBuilder.append(oDataObject.getColumn(oColumn.getCleanedName()).getFlexColumnName());
    }
    oStringBuilder.append(") VALUES (");
    bHaveFirst = false;
    for(int i=0; i<in_oExternalDataObject.getAllColumns().size(); i++)
    {
      if (!bHaveFirst)
        bHaveFirst = true;
      else
        oStringBuilder.append(",");
      oStringBuilder.append("?");
    }
    oStringBuilder.append(")");

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Deletes every row of the backing flex table. Unlike constructDeleteAllStatement, no hierarchy
   * filter is added.
   */
  public String constructDeleteStatement(ExternalDataObject in_oExternalDataObject) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(1024);

    DataObject oDataObject = m_oPersistenceClient.getEjbSession().getDataObjectByName(in_oExternalDataObject.getName());

    oStringBuilder.append("DELETE FROM ");
    oStringBuilder.append(oDataObject.getFlexTableName());

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Escapes _ first, then %, putting ! before each. For example, 10%_off becomes 10!%!_off.
   */
  public String escapeLikeWildcards(String in_strString)
  {
    return in_strString.replace(LIKE_ANY_CHAR,ESCAPED_LIKE_ANY_CHAR).replace(LIKE_ANY_CHARS,ESCAPED_LIKE_ANY_CHARS);
  }

  /**
   * Builds an UPDATE over the flex table that sets added columns to their default (null for unique
   * columns) and deleted columns to null, with one bind marker per column. in_oBindValues is
   * filled in the same order, and the caller must execute the statement with those values.
   */
  public String constructUpdateStatement(DataObject in_oDataObject, ArrayList<Column> in_oAddedColumns, ArrayList<Column> in_oModifiedColumns, ArrayList<Column> in_oDeletedColumns, ArrayList<oracle.beam.common.model.operations.Column> in_oBindValues) throws Exception
  {
    StringBuilder oStringBuilder = new StringBuilder(512);
    int iIndex = 0;
    boolean bNeedComma = false;
    int iColumnCount = in_oAddedColumns.size()+in_oDeletedColumns.size();

    oStringBuilder.append("UPDATE ");
    oStringBuilder.append(in_oDataObject.getFlexTableName());
    oStringBuilder.append(" SET ");
    for (Column oAddedColumn : in_oAddedColumns)
    {
      if (bNeedComma)
      {
        oStringBuilder.append(", ");
      }
      else
      {
        bNeedComma = true;
      }

      oStringBuilder.append(oAddedColumn.getFlexColumnName());
      oStringBuilder.append("=");
      // Bind positions start at 1 and run on across both loops. For example, two added columns and
      // one deleted column use positions 1, 2 and 3.
      oStringBuilder.append(getStorageEngine().getBindIndicator(++iIndex));

      // Unique columns get null instead of the default, because writing one default into every
      // existing row would repeat a value in a column that must hold distinct values.
      Object oValue = oAddedColumn.isUnique() ? null :
        oAddedColumn.getDefaultValue();

      in_oBindValues.add(oAddedColumn.getOperationColumnFromType(oValue));
    }
    for (Column oDeletedColumn: in_oDeletedColumns)
    {
      if (bNeedComma)
      {
        oStringBuilder.append(", ");
      }
      else
      {
        bNeedComma = true;
      }

      oStringBuilder.append(oDeletedColumn.getFlexColumnName());
      oStringBuilder.append("=");
      oStringBuilder.append(getStorageEngine().getBindIndicator(++iIndex));

      in_oBindValues.add(oDeletedColumn.getOperationColumnFromType(null));
    }

    // Restricts the update to rows under this object's hierarchy prefix, the same filter the view
    // uses.
    if (in_oDataObject.getParent() != null)
    {
      oStringBuilder.append(" WHERE ");
      oStringBuilder.append(DataObject.getHierarchyColumn().getName());
      oStringBuilder.append(" LIKE '");
      oStringBuilder.append(escapeLikeWildcards(in_oDataObject.getHierarchy()));
      oStringBuilder.append("%' ESCAPE '").append(LIKE_ESCAPE_CHAR).append("'");
    }

    // The logged text adds each bind marker followed by =[value|class name]. This text is only
    // logged; the returned statement has plain markers.
    if (getLogger().isLoggable(Level.FINE))
    {
      StringBuilder oLoggedStatement = new StringBuilder(oStringBuilder.toString());
      if (in_oBindValues != null && in_oBindValues.size() > 0)
      {
        for (int i = 0; i < in_oBindValues.size(); i++)
          oLoggedStatement.append(" ").append(getStorageEngine().getBindIndicator(i + 1)).append("=[").append(in_oBindValues.get(i)).append("|").append(in_oBindValues.get(i).getClass().getName()).append("]");
      }
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + oLoggedStatement.toString());
    }
    return oStringBuilder.toString();
  }

  /**
   * Registers a sequence row whose count starts at 0. The name is placed between single quotes
   * exactly as given.
   */
  public String constructInsertSequenceStatement(String in_strSequenceName) throws Exception
  {
    StringBuilder oStringBuilder = new StringBuilder(512);

    oStringBuilder.append("INSERT INTO ");
    oStringBuilder.append("BEAM_SEQUENCE");
    oStringBuilder.append(" (");
    oStringBuilder.append("SEQ_NAME");
    oStringBuilder.append(",");
    oStringBuilder.append("SEQ_COUNT");
    oStringBuilder.append(") VALUES ('");
    oStringBuilder.append(in_strSequenceName);
    oStringBuilder.append("',0)");

    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + oStringBuilder.toString());
    return oStringBuilder.toString();
  }

  public String constructDeleteSequenceStatement(String in_strSequenceName) throws Exception
  {
    StringBuilder oStringBuilder = new StringBuilder(512);

    oStringBuilder.append("DELETE FROM ");
    oStringBuilder.append("BEAM_SEQUENCE");
    oStringBuilder.append(" WHERE ");
    oStringBuilder.append("SEQ_NAME");
    oStringBuilder.append("='");
    oStringBuilder.append(in_strSequenceName);
    oStringBuilder.append("'");

    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + oStringBuilder.toString());
    return oStringBuilder.toString();
  }

  /**
   * Clears the object's rows. For an object with a parent, only rows whose hierarchy starts with
   * its hierarchy string are deleted, and other rows in the flex table stay.
   */
  public String constructDeleteAllStatement(DataObject in_oDataObject) throws Exception
  {
    StringBuilder oStringBuilder = new StringBuilder(512);

    oStringBuilder.append("DELETE FROM ");
    oStringBuilder.append(in_oDataObject.getFlexTableName());
    if (in_oDataObject.getParent() != null)
    {
      oStringBuilder.append(" WHERE ");
      oStringBuilder.append(DataObject.getHierarchyColumn().getName());
      oStringBuilder.append(" LIKE '");
      oStringBuilder.append(escapeLikeWildcards(in_oDataObject.getHierarchy()));
      oStringBuilder.append("%' ESCAPE '").append(LIKE_ESCAPE_CHAR).append("'");
    }

    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + oStringBuilder.toString());
    return oStringBuilder.toString();
  }

  /**
   * Deletes rows created at or before a date, bound at position 1. The caller binds in_oDate
   * there. WHERE or AND is chosen by whether the hierarchy filter came first. A null date deletes
   * all of the object's rows.
   */
  public String constructPurgeStatement(DataObject in_oDataObject, Date in_oDate) throws Exception
  {
    StringBuilder oStringBuilder = new StringBuilder(128);
    boolean bHaveWhere = false;

    oStringBuilder.append("DELETE FROM ");
    oStringBuilder.append(in_oDataObject.getFlexTableName());
    if (in_oDataObject.getParent() != null)
    {
      bHaveWhere = true;
      oStringBuilder.append(" WHERE ");
      oStringBuilder.append(DataObject.getHierarchyColumn().getName());
      oStringBuilder.append(" LIKE '");
      oStringBuilder.append(escapeLikeWildcards(in_oDataObject.getHierarchy()));
      oStringBuilder.append("%' ESCAPE '").append(LIKE_ESCAPE_CHAR).append("'");
    }
    if (in_oDate != null)
    {
      if (!bHaveWhere)
        oStringBuilder.append(" WHERE ");
      else
        oStringBuilder.append(" AND ");
      bHaveWhere = true;

      oStringBuilder.append(DataObject.getCreatedColumn().getName());
      oStringBuilder.append("<=");
      oStringBuilder.append(getStorageEngine().getBindIndicator(1));
    }

    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + oStringBuilder.toString());
    return oStringBuilder.toString();
  }

  /**
   * Creates the flex table: system columns first; then, for each type in DataObject.COLUMN_TYPES,
   * as many generic columns as the flex table reserves for it, numbered from 1; then the primary
   * key; then a named UNIQUE constraint per unique local column. SQL types come from the storage
   * engine by flex column prefix, so the engine-backed constructor is needed.
   */
  public <T extends DataObject> String constructCreateFlexTableStatement(T in_oDataObject) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(512);
    boolean bNeedComma = false;
    int iFlexColumnCount;

    oStringBuilder.append("CREATE TABLE ");
    oStringBuilder.append(in_oDataObject.getFlexTableName());
    oStringBuilder.append(" (");

    for (Column oColumn : in_oDataObject.getSystemColumns())
    {
      if (bNeedComma)
        oStringBuilder.append(",");
      bNeedComma = true;

      oStringBuilder.append(oColumn.getFlexColumnName());
      oStringBuilder.append(" ");
      oStringBuilder.append(m_oStorageEngine.convertFlexToSQLTypeString(oColumn.getFlexColumnPrefix()));

    }

    for (Column oColumn : DataObject.COLUMN_TYPES)
    {
      // For example, a type whose count is 3 gives three columns numbered 1 to 3, named by
      // FlexTable.getFlexColumnName.
      iFlexColumnCount = oColumn.getFlexColumnCount(in_oDataObject.getFlexTable());
      for (int i=1; i <= iFlexColumnCount; i++ )
      {
        if (bNeedComma)
          oStringBuilder.append(",");
        bNeedComma = true;

        oStringBuilder.append(FlexTable.getFlexColumnName(oColumn, i));
        oStringBuilder.append(" ");
        oStringBuilder.append(m_oStorageEngine.convertFlexToSQLTypeString(oColumn.getFlexColumnPrefix()));
      }
    }

    Column[] oPrimaryKeys = in_oDataObject.getPrimaryKeys();
    if (oPrimaryKeys != null && oPrimaryKeys.length > 0)
    {
      // Columns come before the constraint, so a comma is needed first. The flag is then reused
      // for the key list and set back to true afterwards, so the unique constraints also get a
      // leading comma.
      if (bNeedComma)
        oStringBuilder.append(",");

      oStringBuilder.append(" CONSTRAINT ");
      oStringBuilder.append(in_oDataObject.getFlexTableName());
      oStringBuilder.append("_PK PRIMARY KEY (");

      bNeedComma = false;
      for (Column oPrimaryKey: oPrimaryKeys)
      {
        if (bNeedComma)
          oStringBuilder.append(",");
        bNeedComma = true;
        oStringBuilder.append(oPrimaryKey.getName());
      }

      oStringBuilder.append(")");
      bNeedComma = true;
    }

    // Add a unique constraint for each unique column
    for (Column oColumn : in_oDataObject.getLocalColumns())
    {
      if (oColumn.isUnique())
      {
        String strFlexColumnName = oColumn.getFlexColumnName();
        // The constraint name combines the flex table id and the flex column name, in the same
        // form constructUpdateUniqueConstraintsStatement uses.
        String strUniqueConstraintName = c_oUniqueConstraintNameFormatter.get().format(new Object[]{"BEAM_",in_oDataObject.getFlexTable().getId(),strFlexColumnName});

        if (bNeedComma)
          oStringBuilder.append(",");
        bNeedComma = true;

        oStringBuilder.append(" CONSTRAINT ");
        oStringBuilder.append(strUniqueConstraintName);
        oStringBuilder.append(" UNIQUE (");
        oStringBuilder.append(strFlexColumnName);
        oStringBuilder.append(")");
      }
    }

    oStringBuilder.append(")");

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Builds a comma-delimited text table named after the object, with one column per object column
   * typed through the storage engine. The statement is logged at INFO rather than FINE.
   */
  public <T extends BeamDataObject> String constructCreateHiveTableStatement(T in_oDataObject) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(512);
    boolean bNeedComma = false;

    oStringBuilder.append("CREATE TABLE ");
    oStringBuilder.append(in_oDataObject.getName());
    oStringBuilder.append(" (");

    for (IColumn oColumn : in_oDataObject.getColumns())
    {
      if (bNeedComma)
        oStringBuilder.append(",");
      bNeedComma = true;

      oStringBuilder.append(oColumn.getName());
      oStringBuilder.append(" ");
      oStringBuilder.append(m_oStorageEngine.convertFlexToSQLTypeString(oColumn.getDataType().adcDataType()));
    }

    // Rows are stored as comma-separated fields, one row per line.
    oStringBuilder.append(")  ROW FORMAT DELIMITED \n" +
            "    FIELDS TERMINATED BY ','\n" +
            "    LINES TERMINATED BY '\\n' ");
    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.INFO))
      getLogger().log(Level.INFO,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Adds columns to an existing delimited table. With no added columns the result is just ALTER
   * TABLE name. Nothing is logged.
   */
  public String constructHiveUpdateStatement(BeamDataObject in_oDataObject, ArrayList<BeamDataObject.IColumn> in_oAddedColumns) throws Exception
  {
    StringBuilder oStringBuilder = new StringBuilder(512);
    boolean bNeedComma = false;

    oStringBuilder.append("ALTER TABLE ");
    oStringBuilder.append(in_oDataObject.getName());
    if (in_oAddedColumns.size() > 0)
    {
      oStringBuilder.append(" ADD COLUMNS (");
      for (BeamDataObject.IColumn oAddedColumn : in_oAddedColumns)
      {
        if (bNeedComma)
        {
          oStringBuilder.append(", ");
        } else
        {
          bNeedComma = true;
        }

        oStringBuilder.append(oAddedColumn.getName());
        oStringBuilder.append(" ");
        oStringBuilder.append(m_oStorageEngine.convertFlexToSQLTypeString(oAddedColumn.getDataType().adcDataType()));
      }
      oStringBuilder.append(")");
    }
    return oStringBuilder.toString();
  }

  /**
   * The table name is appended as given, without quoting.
   */
  public String constructDropTableStatement(String in_strTableName) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(128);

    oStringBuilder.append("DROP TABLE ");
    oStringBuilder.append(in_strTableName);

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Requests an exclusive lock on the named table.
   */
  public String constructLockTableStatement(String in_strTableName) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(128);

    oStringBuilder.append("LOCK TABLE ");
    oStringBuilder.append(in_strTableName);
    oStringBuilder.append(" IN EXCLUSIVE MODE");

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  public String constructDropViewStatement(String in_strViewName) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(128);

    oStringBuilder.append("DROP VIEW ");
    oStringBuilder.append(in_strViewName);

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * The synonym is named by the object's alias and points at the given view.
   */
  public String constructCreateSynonymStatement(BeamDataObject in_oDataObject, String in_strViewName) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(1024);  
    
    oStringBuilder.append("CREATE SYNONYM ");
    oStringBuilder.append(in_oDataObject.getAlias());
    oStringBuilder.append(" FOR ");
    oStringBuilder.append(in_strViewName);

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  public String constructDropSynonymStatement(String in_strSynonymName) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(128);

    oStringBuilder.append("DROP SYNONYM ");
    oStringBuilder.append(in_strSynonymName);

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Creates an index on the flex table behind the object. Cleaned column names are translated by
   * validateIndexColumns into flex column names, which appear in the order that method returns
   * them.
   */
  public String constructCreateIndexStatement(BeamDataObject in_oDataObject, List<IColumn> in_oIndexColumns, String in_strIndexName) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(1024);
    boolean bHaveFirst;

    oStringBuilder.append("CREATE INDEX ");
    oStringBuilder.append(in_strIndexName);
    oStringBuilder.append(" ON ");

    DataObject oDataObject = m_oPersistenceClient.getEjbSession().getDataObjectByName(in_oDataObject.getCleanedName());
    oStringBuilder.append(oDataObject.getFlexTableName());
    oStringBuilder.append("(");

    String[] strColumnNames = new String[in_oIndexColumns.size()];
    int iIndex = 0;

    for (IColumn oIColumn : in_oIndexColumns)
    {
      strColumnNames[iIndex++] = oIColumn.getCleanedName();
    }

    // Takes cleaned names and returns the storage column names used in the index list.
    String[] strColumnFlexTableNames = oDataObject.validateIndexColumns(strColumnNames);

    bHaveFirst = false;
    for (String strColumnFlexTableName : strColumnFlexTableNames)
    {
      if (bHaveFirst)
        oStringBuilder.append(",");
      else
        bHaveFirst = true;

      oStringBuilder.append(strColumnFlexTableName);
    }

    oStringBuilder.append(")");

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  public String constructDropIndexStatement(String in_strIndexName) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(128);

    oStringBuilder.append("DROP INDEX ");
    oStringBuilder.append(in_strIndexName);

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Alters the flex table in one statement, with all drops before all adds. For example, id 7 with
   * a dropped flex column F gives ALTER TABLE T DROP CONSTRAINT BEAM_7_F_UC. With both lists empty
   * only ALTER TABLE name remains.
   */
  public <T extends DataObject> String constructUpdateUniqueConstraintsStatement(T in_oDataObject, ArrayList<Column> in_oAddedUniques, ArrayList<Column> in_oDeletedUniques) throws Exception
  {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(512);

    oStringBuilder.append("ALTER TABLE ");
    oStringBuilder.append(in_oDataObject.getFlexTableName());
    for (Column oDeletedUnique: in_oDeletedUniques)
    {
      String strFlexColumnName = FlexTable.getFlexColumnName(oDeletedUnique);      
      String strUniqueConstraintName = c_oUniqueConstraintNameFormatter.get().format(new Object[]{"BEAM_",in_oDataObject.getFlexTable().getId(),strFlexColumnName});

      oStringBuilder.append(" DROP CONSTRAINT ");
      oStringBuilder.append(strUniqueConstraintName);
    }

    for (Column oAddedUnique: in_oAddedUniques)
    {
      String strFlexColumnName = FlexTable.getFlexColumnName(oAddedUnique);
      String strUniqueConstraintName = c_oUniqueConstraintNameFormatter.get().format(new Object[]{"BEAM_",in_oDataObject.getFlexTable().getId(),strFlexColumnName});

      oStringBuilder.append(" ADD CONSTRAINT ");
      oStringBuilder.append(strUniqueConstraintName);
      oStringBuilder.append(" UNIQUE(");
      oStringBuilder.append(strFlexColumnName);
      oStringBuilder.append(")");
    }

    strStatement = oStringBuilder.toString();
    if (getLogger().isLoggable(Level.FINE))
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    return strStatement;
  }

  /**
   * Plain select: no groups, no aggregates, first iteration.
   */
  public String constructSelectQuery(Modifier md) throws Exception
  {
    return constructSelectQuery(md, 0, false, 1);
  }

  /**
   * Main query builder. iNumberOfGroups is how many grouping levels, counted from group 1, go into
   * SELECT and GROUP BY; bGroupsOrAggregates picks the grouped path; iIterationCount counts
   * tree-map UNION ALL branches and starts at 1. Clauses are appended in a fixed order, with a
   * hook after each.
   */
  public String constructSelectQuery(Modifier md, int iNumberOfGroups, boolean bGroupsOrAggregates, int iIterationCount) throws Exception
  {
    boolean isTreeMap = md.getQueryType() == QueryType.TREEMAP;
    boolean bHaveColumns = false;
    StringBuilder oQueryBuilder = new StringBuilder();
    String strQuery = null;
    boolean bAppendWhere = true;

    // preProcessing runs before the Processor is stored for the thread, so inside it getProcessor
    // does not return this Processor.
    Processor processor = new Processor(md, iNumberOfGroups, bGroupsOrAggregates);
    preProcessing(processor);
    m_oCurrentProcessor.set(processor);

    try
    {
      // Tree-map branches are parenthesised so they can be joined by UNION ALL.
      if (isTreeMap) oQueryBuilder.append("(");

      oQueryBuilder.append("SELECT ");
      limitNumberOfRowsInBeginning(oQueryBuilder, md);

      if (md.getDistinct())
        oQueryBuilder.append("DISTINCT ");

      // Grouped path: grouping columns with aliases. Tree maps also add NULL placeholders for the
      // levels this branch does not group, and the BAM_GROUPING_ flags.
      if (bGroupsOrAggregates)
      {
        appendGroupingList(oQueryBuilder, md.getGroupInfo(), md, 1, iNumberOfGroups, true, false);
        if (isTreeMap) appendNullAndGroupingColumns(oQueryBuilder, md, iNumberOfGroups, iIterationCount);

        // With zero groups nothing has been written yet, so the aggregate list must not start with
        // a comma.
        if (iNumberOfGroups > 0) bHaveColumns = true;

        postProcessingForColumnList(processor, oQueryBuilder);
      }
      else if (md.getSelectAllFields() && md.getRecordField() != null && md.getRecordField().length == 0)
      {
        // Only select-all with an empty, non-null record-field array gives SELECT *. Otherwise the
        // listed fields are rendered.
        oQueryBuilder.append("* ");
        bHaveColumns = true;
      }
      else
      {
        appendColumnList(oQueryBuilder, md.getRecordField(), md, processor);
        bHaveColumns = true;
      }

      // Aggregates come from the last group and are rendered only on the grouped path, and only
      // when that group has fields.
      if (bGroupsOrAggregates && md.getGroupInfo().get(md.getGroupInfo().size() -1).getGroupFields().size() > 0)
      {
        if (bHaveColumns) oQueryBuilder.append(", ");

        appendAggregateList(oQueryBuilder, md, md.getGroupInfo().size() -1);
        postProcessingForAggregates(processor, oQueryBuilder);
      }

      // Hook after the select list; it writes nothing here.
      appendInternalID(oQueryBuilder, md);

      oQueryBuilder.append(" FROM ");
      BeamDataObject oBeamDataObject = null;

      // An opaque modifier supplies its own SQL, which is used as a subquery under a fixed alias;
      // no data-object lookup happens.
      if (md.isOpaque())
      {
        oQueryBuilder.append("( ");
        oQueryBuilder.append(md.getOpaqueSql());
        oQueryBuilder.append(" )");
        appendTableAlias(oQueryBuilder, InlineViewConstants.INLINEVIEW_OPAQUEQUERY);
        appendInlineViewForOutlier(processor, oQueryBuilder);
      }
      else
      {
        // A name with no data object throws DataObjectNotFoundException.
        oBeamDataObject = getDataObject(md.getDatasetID());
        if (oBeamDataObject instanceof LogicalDataObject)
        {
          // For a logical object the source is an inline view. The method returns true, so the
          // caller still opens its own WHERE; the inline view's WHERE is inside the parentheses.
          bAppendWhere = appendFromClauseforLogicalDataObject(oQueryBuilder, (LogicalDataObject)oBeamDataObject, md, processor);
        }
        else
        {
          appendFromClause(oQueryBuilder, md);
          appendInlineViewForOutlier(processor, oQueryBuilder);
        }
      }

      // When an outlier post-processor exists, the modifier's filter is left out here. Its
      // non-outlier part goes into the outlier inline view and postProcessingForWhere, and its
      // outlier comparisons go into the outer wrapper.
      if (md.getFilterExpression() != null && !processor.isPostProcessorExists(PostProcessorType.OUTLIER.name()))
      {
        if (bAppendWhere)
          oQueryBuilder.append(" WHERE ");
        else
          oQueryBuilder.append(" AND ");
        // Marks WHERE as opened, so the security-filter hook would append AND.
        bAppendWhere = false;

        appendWhereClause(oQueryBuilder, md.getFilterExpression(), md);
        processor.setWhereExists(true);
      }

      // The hook is told whether WHERE is still to be opened. It does nothing in this class.
      if(!md.isOpaque() && oBeamDataObject instanceof LogicalDataObject)
        appendSecurityFiltersforLogicalDataObject(oQueryBuilder, (LogicalDataObject)oBeamDataObject, md, bAppendWhere);

      // For outlier queries this writes WHERE with the non-outlier part of the filter.
      postProcessingForWhere(processor, oQueryBuilder);
      limitNumberOfRowsWhereClause(oQueryBuilder, md);

      // GROUP BY repeats the grouping expressions without aliases.
      if (iNumberOfGroups > 0 )
      {
        oQueryBuilder.append(" GROUP BY ");
        appendGroupingList(oQueryBuilder, md.getGroupInfo(), md, 1, iNumberOfGroups, false, false);

        // Tree-map branches also group by their NULL placeholders, one for each level above
        // iNumberOfGroups, matching the SELECT list.
        if (isTreeMap)
        {
          for (int x = iNumberOfGroups; x < md.getGroupInfo().size() -1; x++)
          {
            oQueryBuilder.append(", ");
            appendNull(oQueryBuilder);
          }
        }
        processor.setGroupByExists(true);
      }
      postProcessingForGroupBy(processor, oQueryBuilder);

      // Closes this branch and recurses for the remaining branches. Only the first call, with
      // iIterationCount 1, wraps the union in the outer SELECT; deeper calls return their union
      // text to the caller, and their finally block still runs.
      if (isTreeMap)
      {
        oQueryBuilder.append(")");
        String strUnionAllQuery = getUnionAllQuery(oQueryBuilder, md, iIterationCount);
        if (iIterationCount != 1)
            return strUnionAllQuery; // Only the first iteration builds the outer select

        // Replaces the builder with SELECT columns FROM (union) alias, so HAVING and ORDER BY
        // below apply to the outer query.
        constructOuterSelectForUnionAllQuery(oQueryBuilder, md, strUnionAllQuery);
      }

      // HAVING uses the modifier's group filter after the calculated fields in it are expanded.
      if (md.getGroupFilter() != null )
      {
          Expression oGroupFilter = md.getGroupFilter();
          oQueryBuilder.append(" HAVING ");

          expandCalculatedFieldExpression(md, oGroupFilter);
          appendExpression(oQueryBuilder, oGroupFilter);
      }

      if (bGroupsOrAggregates)
      {
          if (iNumberOfGroups > 0)
          {
            // Grouped ORDER BY. For a non-tree-map top-N query, the chosen measure from the last
            // group sorts first, descending, followed by the grouping columns in their own sort
            // orders. For example, TopN 10 with measure 0 gives ORDER BY <measure 0 expression>
            // DESC , <grouping columns>.
            oQueryBuilder.append(" ORDER BY ");

            if (!isTreeMap && md.getTopN() > 0 && md.getTopNMeasure() >= 0)
            {
                appendExpression(oQueryBuilder,  md.getGroupInfo().get(md.getGroupInfo().size() -1).getGroupFields().get(md.getTopNMeasure()).getExpression());
                oQueryBuilder.append(" DESC ");
                oQueryBuilder.append(", ");
            }

            appendGroupingList(oQueryBuilder, md.getGroupInfo(), md, 1, iNumberOfGroups, false, true);

            processor.setOrderByExists(true);
            // Tree-map rows are then ordered by every BAM_GROUPING_ flag ascending, so rows with
            // flag 0 for a level sort before the subtotal rows with flag 1.
            if (isTreeMap)
            {
                for (int i=1; i <= md.getGroupInfo().size() -1; i++)
                {
                   oQueryBuilder.append(", ");
                   oQueryBuilder.append(BAM_GROUPING_);
                   oQueryBuilder.append(i);
                   oQueryBuilder.append(" ASC ");
                }
            }
          }
      }
      else if (md.getSortInfo() != null && md.getSortInfo().length > 0 && !md.getContainsAggregates())
      {
          // The flat sort is skipped when the modifier contains aggregates.
          oQueryBuilder.append(" ORDER BY ");
          appendOrderByList(oQueryBuilder, md.getSortInfo(), md);
      }
      // Order matters: the end limit comes first, then the outlier wrapper, then an outer limiting
      // query, so each later step encloses the text built before it.
      postProcessingForOrderBy(processor, oQueryBuilder);
      limitNumberOfRowsInEnd(oQueryBuilder, md);

      postProcessing(processor, oQueryBuilder);
      limitNumberOfRowsUsingOuterQuery(oQueryBuilder, md);

      strQuery = oQueryBuilder.toString();
      if (getLogger().isLoggable(Level.FINE))
        getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strQuery);
    }
    finally
    {
      // Always cleared, including when a tree-map branch returns early or an exception escapes, so
      // the thread keeps no Processor from an earlier query.
      m_oCurrentProcessor.remove();
    }

    return strQuery;
  }

  /**
   * Completes a tree-map branch's SELECT: a NULL column aliased as each ungrouped level's first
   * grouping column, then the flags BAM_GROUPING_1..G-1. With G groups and k = iIterationCount,
   * flags 1..G-k are 0 and flags G-k+1..G-1 are 1. For example, G=4 and k=2 give 0, 0, 1.
   */
  private void appendNullAndGroupingColumns(StringBuilder oQueryBuilder, Modifier md, int iNumberOfGroups, int iIterationCount) throws Exception
  {
    for (int i = iNumberOfGroups; i < md.getGroupInfo().size() - 1; i++)
    {
      oQueryBuilder.append(", ");
      appendNull(oQueryBuilder);
      oQueryBuilder.append(" AS ");
      // The placeholder takes the alias of group i+1's first column, so every branch exposes the
      // same column names for UNION ALL.
      oQueryBuilder.append(md.getGroupInfo().get(i + 1).get(0).getColumnID());
    }

    for (int i=1; i <= md.getGroupInfo().size() - iIterationCount; i++)
    {
        oQueryBuilder.append(", 0 AS ");
        oQueryBuilder.append(BAM_GROUPING_);
        oQueryBuilder.append(i);
    }

    for (int i = md.getGroupInfo().size() - iIterationCount + 1; i < md.getGroupInfo().size(); i++)
    {
        oQueryBuilder.append(", 1 AS ");
        oQueryBuilder.append(BAM_GROUPING_);
        oQueryBuilder.append(i);
    }
  }

  /**
   * Overridable so a dialect can write a different NULL literal.
   */
  protected void appendNull(StringBuilder oQueryBuilder)
  {
    oQueryBuilder.append("NULL");
  }

  /**
   * Returns this branch alone when it is the last one (k = G-1). Otherwise it appends UNION ALL
   * and the next branch, which has one level fewer and k+1. For example, with G=4: k=1 uses the
   * caller's group count, k=2 uses 2 levels, and k=3 uses 1 level and ends the chain.
   */
  private String getUnionAllQuery(StringBuilder oQueryBuilder, Modifier md, int iIterationCount) throws Exception
  {
      if (iIterationCount == md.getGroupInfo().size() -1)
          return oQueryBuilder.toString();

      return (new StringBuilder()).append(oQueryBuilder).append(" UNION ALL ").append(constructSelectQuery(md, md.getGroupInfo().size() -  ++iIterationCount, true, iIterationCount)).toString();
  }

  /**
   * Discards the branch text and writes the outer SELECT over the union: every grouping column of
   * groups 1..G-1, then the aggregate and calculated-aggregate aliases of the last group, then the
   * BAM_GROUPING_ flags. Each is written as name AS name unless a lookup maps it.
   */
  private void constructOuterSelectForUnionAllQuery(StringBuilder oQueryBuilder, Modifier md, String strUnionAllQuery) throws Exception
  {
    oQueryBuilder.setLength(0);
    oQueryBuilder.append(" SELECT ");
    boolean bFirstIteration = true;

    for (int i=1; i < md.getGroupInfo().size(); i++)
    {
        for (int j=0; j<md.getGroupInfo().get(i).getCount(); j++)
        {
          if (!bFirstIteration)
            oQueryBuilder.append(", ");

          String strGrouping = md.getGroupInfo().get(i).get(j).getColumnID();
          appendColumnNameFromRecordField(oQueryBuilder, strGrouping, strGrouping, md, true);
          bFirstIteration = false;
        }
    }

    for (GroupField gf : md.getGroupInfo().get(md.getGroupInfo().size() -1).getAggregates())
    {
      // The leading comma relies on at least one grouping column having been written above.
      oQueryBuilder.append(", ");
      appendColumnNameFromRecordField(oQueryBuilder, gf.getFieldID(), gf.getFieldID(), md, true);
    }

    for (GroupField gf : md.getGroupInfo().get(md.getGroupInfo().size() -1).getCalculatedAggregates())
    {
      oQueryBuilder.append(", ");
      appendColumnNameFromRecordField(oQueryBuilder, gf.getFieldID(), gf.getFieldID(), md, true);
    }

    for (int i=1; i <= md.getGroupInfo().size() -1; i++)
    {
      oQueryBuilder.append(", ");
      String strGrouping = BAM_GROUPING_ + i;
      appendColumnNameFromRecordField(oQueryBuilder, strGrouping, strGrouping, md, true);
    }

    oQueryBuilder.append(" FROM (");
    oQueryBuilder.append(strUnionAllQuery);
    oQueryBuilder.append(") ");
    appendTableAlias(oQueryBuilder,InlineViewConstants.INLINEVIEW_UNIONALLQUERY);

  }

  /**
   * Wraps the logical object's select, with security filters and pruned columns, as an inline view
   * under a fixed alias. It records the view on the Processor so the outlier inline view can reuse
   * it, then adds the outlier inline view if one is needed.
   */
  protected boolean appendFromClauseforLogicalDataObject(StringBuilder oQueryBuilder, LogicalDataObject in_oLogicalDataObject, Modifier md, Processor processor) throws Exception
  {
    oQueryBuilder.append(" ( ");
    String inlineViewForLogicalDo = constructSelectStatement(in_oLogicalDataObject, md,true);
    // getProcessor is set only inside constructSelectQuery, so this method must run within that
    // call.
    getProcessor().setInlineView(inlineViewForLogicalDo);
    oQueryBuilder.append(inlineViewForLogicalDo);
    oQueryBuilder.append(" ) ");
    appendTableAlias(oQueryBuilder,InlineViewConstants.INLINEVIEW_LOGICALDO_NAME);
    appendInlineViewForOutlier(processor, oQueryBuilder);
    return true;
  }

   /**
    * Hook for security filters on logical objects; it writes nothing here.
    */
   protected void appendSecurityFiltersforLogicalDataObject(StringBuilder oQueryBuilder, LogicalDataObject in_oLogicalDataObject, Modifier md, boolean bAppendWhere) throws Exception
   {
   }

  /**
   * FROM for a physical object: an optional subject-area prefix, the resolved table name, then a
   * LEFT JOIN for each lookup.
   */
  protected void appendFromClause(StringBuilder oQueryBuilder, Modifier md) throws Exception
  {
    if (getSubjectArea(md) != null)
    {
      appendDbObjectName(oQueryBuilder, getSubjectArea(md));
      oQueryBuilder.append(".");
    }
    appendDbTableName(oQueryBuilder, getDatasetID(md));
    appendJoins(oQueryBuilder,
                getSubjectArea(md),
                getDatasetID(md),
                md.getLookupInfo());
  }

  /**
   * Looks the object up through the composer service. A missing object throws instead of returning
   * null.
   */
  private BeamDataObject getDataObject(String strDOName) throws Exception
  {
    ConfigSession oConfigSession = (ConfigSession)BeamServiceLocator.getInstance().getService("composerAPIService");
    BeamDataObject oBeamDataObject = oConfigSession.findDataObjectByName(strDOName);
    if (oBeamDataObject == null)
      throw new DataObjectNotFoundException(null,new Serializable[]{strDOName});
    return oBeamDataObject;
  }

  /**
   * Map from role name to that role's filter for the object. appendSecurityFilters accepts a null
   * or empty map.
   */
  protected Map<String,Filter> getSecurityFilters(String strDOConvertID) throws Exception
  {
    ConfigSession oConfigSession = (ConfigSession)BeamServiceLocator.getInstance().getService("composerAPIService");
    return oConfigSession.getSecurityFiltersForQuery(strDOConvertID);
  }

  /**
   * Returns null here, so no prefix is written unless a subclass overrides this.
   */
  public String getSubjectArea(Modifier md)
  {
      return null;
  }

  /**
   * An external fact object is read from its physical table, an external dimension object through
   * the view of its dim object, and any other object through its own view name.
   */
  public String getDatasetID(Modifier md) throws Exception
  {
      String strDataSetID = null;
      BeamDataObject oBeamDataObject = getDataObject(md.getDatasetID());
      if (oBeamDataObject instanceof ExternalDataObject && ((ExternalDataObject)oBeamDataObject).isFactDO())
          strDataSetID = ((ExternalDataObject)oBeamDataObject).getPhysicalName();
      else if (oBeamDataObject instanceof ExternalDataObject && !((ExternalDataObject)oBeamDataObject).isFactDO())
          strDataSetID = getIdentifierForFromClause(((ExternalDataObject)oBeamDataObject).getDimDOName());
      else
          strDataSetID = getIdentifierForFromClause(md.getDatasetID());

      return strDataSetID;
  }

  /**
   * For example, AREA.SALES resolves the view of SALES. A name without a dot is used whole.
   */
  public String getDatasetID(String entityName) throws Exception
  {
    // Use the last dot-separated part of the entity name as the data object name
    String[] parts = entityName.split("\\.");
    String doname = parts[parts.length-1];
    return getIdentifierForFromClause(doname);
  }

  private String getIdentifierForFromClause(String strDataSetID) throws Exception
  {
    return m_oPersistenceClient.getEjbSession().getDataObjectViewName(strDataSetID);
  }

  /**
   * The four limit hooks let a dialect limit rows at the start of SELECT, inside WHERE, at the
   * end, or through an outer query. All four are empty here.
   */
  protected void limitNumberOfRowsInBeginning(StringBuilder oQueryBuilder, Modifier oModifier) throws Exception
  {

  }
  protected void limitNumberOfRowsInEnd(StringBuilder oQueryBuilder, Modifier oModifier) throws Exception
  {

  }
  protected void limitNumberOfRowsUsingOuterQuery(StringBuilder oQueryBuilder, Modifier oModifier) throws Exception
  {

  }
  protected void limitNumberOfRowsWhereClause(StringBuilder oQueryBuilder, Modifier oModifier) throws Exception
  {

  }

  /**
   * Renders groups iStart..iStart+iLength-1 in order, comma-separated across groups. Plain fields
   * go through lookups and quoting; calculated ones are expanded and rendered as expressions.
   * bAlias adds AS columnID (SELECT list), and bOrderBy adds each field's sort keyword (ORDER BY);
   * GROUP BY passes neither.
   */
  protected void appendGroupingList(StringBuilder oQueryBuilder, Groupings groupings, Modifier md, int iStart, int iLength, boolean bAlias, boolean bOrderBy) throws Exception
  {
    boolean bFirstIteration = true;

    for (int i=iStart; i < iStart + iLength; i++)
    {
        for (int j=0; j < groupings.get(i).getCount(); j++)
        {
            if (!bFirstIteration)
                oQueryBuilder.append(", ");

            GroupRecordFieldInfo grfi = groupings.get(i).get(j);
            RecordFieldInfo rfi = md.getRecordFieldInfo(grfi.getColumnID());

            // Same test as in getColumnSetFromSelectList: the entry is calculated either on itself
            // or on its record field.
            if (!grfi.getIsCalculatedField() && !(rfi instanceof CalculatedRecordFieldInfo))
            {
                appendColumnNameFromRecordField(oQueryBuilder, grfi.getColumnID(), md, bAlias);
            }
            else
            {
                Expression expression;
                if (grfi.getIsCalculatedField())
                    expression = grfi.getExpression();
                else
                    expression = ((CalculatedRecordFieldInfo)rfi).getExpression();

                expandCalculatedFieldExpression(md, expression);
                appendExpression(oQueryBuilder, expression);

                if (bAlias)
                {
                    oQueryBuilder.append(" AS ");
                    appendDbAliasName(oQueryBuilder, grfi.getColumnID());
                }
            }

            // The sort keyword is added only in ORDER BY mode and only when the field's sort order
            // has a text form.
            if(bOrderBy && SortOrder.toString(grfi.getSortOrder()) != null )
            {
                oQueryBuilder.append(" ");
                oQueryBuilder.append(SortOrder.toString(grfi.getSortOrder()));
                oQueryBuilder.append(" ");
            }
            bFirstIteration = false;
        }
    }
  }

  /**
   * Renders the flat SELECT list in record-field order and skips calculated fields that are not in
   * the select list. Plain fields use their alias, or the field name when the alias is blank.
   * Calculated fields are expanded and aliased by display name.
   */
  protected void appendColumnList(StringBuilder oQueryBuilder, RecordFieldInfo[] oFields, Modifier md, Processor processor) throws Exception
  {
    boolean bFirstIteration = true;
    for (int i = 0; i < oFields.length; i++)
    {
      RecordFieldInfo oField = oFields[i];
      CalculatedRecordFieldInfo crfiField = null;

      if ((oField instanceof CalculatedRecordFieldInfo) && !((crfiField=(CalculatedRecordFieldInfo)oField).isInSelectList()))
        continue;

      if (!bFirstIteration)
        oQueryBuilder.append(", ");

      if (crfiField == null)
      {
          String strName = oField.getFieldName();
          String strAlias = oField.getAlias();
          if (strAlias == null || strAlias.trim().isEmpty())
            strAlias = strName;
          appendColumnNameFromRecordField(oQueryBuilder, strName, strAlias, md, true);
      }
      else
      {
          Expression expression = crfiField.getExpression();
          expandCalculatedFieldExpression(md, expression);
          // The calculated field is set on the Processor while its expression renders, so an
          // outlier function inside it can find its field.
          processor.setCalculatedField(crfiField);
          
          appendExpression(oQueryBuilder, expression);
          oQueryBuilder.append(" AS ");
          appendDbAliasName(oQueryBuilder, crfiField.getDisplayName());

          // Cleared afterwards, so an outlier function outside a select-list calculated field is
          // rejected.
          processor.setCalculatedField(null);
      }

      bFirstIteration = false;
    }
  }

  /**
   * Plain aggregates first, then calculated aggregates, all from group iGroup and each aliased by
   * its field ID. A plain aggregate's expression must be an AggregateExpression, or the cast
   * fails.
   */
  protected void appendAggregateList(StringBuilder oQueryBuilder, Modifier md, int iGroup) throws Exception
  {
    boolean bFirstIteration = true;

    for (GroupField gf : md.getGroupInfo().get(iGroup).getAggregates())
    {
      AggregateExpression oAggregate = (AggregateExpression)gf.getExpression();

      if (!bFirstIteration)
        oQueryBuilder.append(", ");

      expandCalculatedAggregate(md, oAggregate);
      appendAggregate(oQueryBuilder, oAggregate, gf.getFieldID());
      bFirstIteration = false;
    }

    for (GroupField gf :  md.getGroupInfo().get(iGroup).getCalculatedAggregates())
    {
      if (!bFirstIteration)
        oQueryBuilder.append(", ");

      Expression expression = gf.getExpression();
      expandCalculatedFieldExpression(md, expression);
      appendAggregate(oQueryBuilder, expression, gf.getFieldID());
      bFirstIteration = false;
    }
  }

  /**
   * When an aggregate's operand is a bare calculated field, the operand is replaced by that
   * field's expanded expression. For example, SUM(margin) with margin = price - cost becomes
   * SUM((price-cost)).
   */
  private void expandCalculatedAggregate(Modifier md, AggregateExpression oAggregate) throws Exception
  {
      if (oAggregate.getOperandExpression() instanceof FieldID)
      {
          FieldID oField = (FieldID)oAggregate.getOperandExpression();
          if (md.containsCalcField(oField.getFieldName()))
          {
              CalculatedRecordFieldInfo crfi = md.getCalculatedField(oField.getFieldName());
              Expression expression = crfi.getExpression();
              expandCalculatedFieldExpression(md, expression);
              oAggregate.setOperandExpression(expression);
          }
      }
  }

  /**
   * Replaces field references inside expression with their definitions. A name that is a
   * calculated field is swapped for its fully expanded expression. Otherwise, the first record
   * field with a matching name (a NOOP(...) wrapper is allowed) supplies its expression if it is
   * calculated, and group fields with a matching ID in any group are also substituted.
   */
  private void expandCalculatedFieldExpression(Modifier md, Expression expression) throws Exception
  {
      ArrayList<FieldID> alFields = expression.getAllArguments();

      if (alFields == null) return;

      for (FieldID fid : alFields)
      {
          Expression exprCalculatedColumn = getExpandedCalculatedField(md, fid.getFieldName());

          if (exprCalculatedColumn != null)
          {
            expression.replace(fid, exprCalculatedColumn);
          }
          else
          {
            for (int j = 0; j < md.getRecordFields().size(); j++)
            {
              String strFieldName = md.getRecordFields().get(j).getFieldName();
              boolean bFieldNameMatch = isFieldNameMatch(strFieldName, fid.getFieldName());
              if (!bFieldNameMatch)
                continue;
              CalculatedRecordFieldInfo crfi = null;
              if (md.getRecordFields().get(j) instanceof CalculatedRecordFieldInfo)
              {
                crfi = (CalculatedRecordFieldInfo)md.getRecordFields().get(j);
              }
              if (crfi != null)
              {
                expression.replace(fid, crfi.getExpression());
              }
              break;
            }

            if (md.getGroupInfo() != null)
            {
              for (int j = 0; j < md.getGroupInfo().size(); j++)
              {
                Group group = md.getGroupInfo().get(j);
                for (GroupField gf : group.getGroupFields())
                {
                  if (isFieldNameMatch(gf.getFieldID(), fid.getFieldName()))
                  {
                    expression.replace(fid, gf.getExpression());
                    break;
                  }
                }
              }
            }
          }
      }
  }

  /**
   * Returns the calculated field named strColumnID with nested calculated fields substituted
   * recursively, or null if no calculated field has that name. A definition that is a bare FieldID
   * is returned unchanged. Each non-calculated reference is tagged with its source: lookup fields
   * get the lookup alias and source column, and other fields keep their own name as source column.
   */
  private Expression getExpandedCalculatedField(Modifier md, String strColumnID) throws Exception
  {
      Map<String,Expression> mapCalculatedFieldNameToExpression = getCalculatedFields(md);
      Expression expression =  mapCalculatedFieldNameToExpression.get(strColumnID);

      if (expression == null) return null;

      if (expression instanceof FieldID) return expression;

      ArrayList<FieldID> alFields = expression.getAllArguments();

      if (alFields == null) return expression;

      for (FieldID fid : alFields)
      {
          Expression subExpression = getExpandedCalculatedField(md, fid.getFieldName());
          if (subExpression != null)
          {
              expression.replace(fid, subExpression);
          }
          else
          {
             // These tags let appendExpression(FieldID) write lookupAlias.sourceColumn for lookup
             // fields.
             LookupInfo li = md.getLookupInfo().get(fid.getFieldName());
             if (li!=null)
             {
                fid.setDataObject(li.getSourceDatasetAlias());
                fid.setSourceDataObjectColumn(li.getSourceColumnID());
             }
             else
              fid.setSourceDataObjectColumn(fid.getFieldName());
          }
      }

      return expression;

  }

  /**
   * Builds a fresh map from name to expression out of the modifier's calculated record fields.
   * When two fields share a name, the later one wins.
   */
  protected Map<String,Expression> getCalculatedFields(Modifier md)
  {
      Map<String,Expression> mapCalculatedFieldNameToExpression = new HashMap<String,Expression>();

      List<RecordFieldInfo> lstRecordFields = md.getRecordFields();
      for (RecordFieldInfo rfi : lstRecordFields)
      {
          if (rfi instanceof CalculatedRecordFieldInfo)
          {
              CalculatedRecordFieldInfo crfi = (CalculatedRecordFieldInfo)rfi;
              mapCalculatedFieldNameToExpression.put(crfi.getFieldName(), crfi.getExpression());
          }
      }

      return mapCalculatedFieldNameToExpression;
  }

    /**
     * Two names match when they are equal or when one is the other wrapped in NOOP(...); for
     * example, NOOP(qty) matches qty. A null on either side gives false.
     */
    private boolean isFieldNameMatch(String strFieldName1, String strFieldName2) {
        if(strFieldName1 != null && strFieldName2 != null) {
            if (strFieldName1.equals(strFieldName2))
                return true;
            if (strFieldName1.equals("NOOP("+strFieldName2+")"))
                return true;
            if (strFieldName2.equals("NOOP("+strFieldName1+")"))
                return true;
        } else
        {
            return false;
        }
        return false;
   }

  /**
   * For an external fact object, a name is quoted and translated into its external column name
   * through the Processor, and * is left bare. In all other cases the name is written as it is.
   */
  protected void appendDbObjectName(StringBuilder oQueryBuilder, String strName) throws Exception
  {

    if (getProcessor() != null && getProcessor().isExternalFactDO() && !isDbInternalName(strName))
    {
      oQueryBuilder.append("\"");
      strName = getProcessor().getExternalColumnName(strName);
    }
    oQueryBuilder.append(strName);
    if (getProcessor() != null && getProcessor().isExternalFactDO() && !isDbInternalName(strName))
    {
      oQueryBuilder.append("\"");
    }
  }

  /**
   * Only *, ignoring surrounding spaces, counts as an internal name.
   */
  protected boolean isDbInternalName(String strName) throws Exception
  {
    return strName != null && strName.trim().equals("*");
  }

  protected void appendDbAliasName(StringBuilder oQueryBuilder, String strName) throws Exception
  {
    oQueryBuilder.append(strName);
  }

  /**
   * For external fact objects table names are quoted but not translated.
   */
  protected void appendDbTableName(StringBuilder oQueryBuilder, String strName) throws Exception
  {
    if (getProcessor() != null && getProcessor().isExternalFactDO())
    {
      oQueryBuilder.append("\"");
    }
    oQueryBuilder.append(strName);
    if (getProcessor() != null && getProcessor().isExternalFactDO())
    {
      oQueryBuilder.append("\"");
    }
  }

  /**
   * Adds one LEFT JOIN for each distinct lookup source alias: the source table under that alias,
   * joined on pairs of this table's foreign keys and the source's primary keys, e.g. T.CUST_ID =
   * C.ID. When several lookups share an alias, only the first one produces a join.
   */
  protected void appendJoins(StringBuilder oQueryBuilder, String strSubjectArea, String strTableName, Map<String, LookupInfo> oLookups ) throws Exception
  {
      HashMap<String,Boolean> hashAliases = new HashMap<String,Boolean>();

      if (oLookups == null || oLookups.isEmpty())
        return; // No lookups, so no joins needed.

      for (LookupInfo oLookup : oLookups.values())
        {
            String[] astrPrimaryKeys = oLookup.getPrimaryKeyColumnIDs();
            String[] astrForeignKeys = oLookup.getForeignKeyColumnIDs();

            if (hashAliases.containsKey(oLookup.getSourceDatasetAlias()))
                continue;

            hashAliases.put(oLookup.getSourceDatasetAlias(), true);

            oQueryBuilder.append(" LEFT JOIN ");
            appendDbObjectName(oQueryBuilder, getDatasetID(oLookup.getSourceDatasetID()));
            oQueryBuilder.append(" ");
            appendDbObjectName(oQueryBuilder, oLookup.getSourceDatasetAlias());
            oQueryBuilder.append(" ON ");

            boolean bFirstIteration = true;
            // Keys pair by index, so both arrays must have the same length. The assert checks this
            // only when assertions are enabled.
            assert(astrPrimaryKeys.length == astrForeignKeys.length);

            for (int i=0; i < astrPrimaryKeys.length; i++)
            {
                if (!bFirstIteration)
                    oQueryBuilder.append(" AND ");

                if (strSubjectArea != null)
                {
                    appendDbObjectName(oQueryBuilder, strSubjectArea);
                    oQueryBuilder.append(".");
                }
                appendDbTableName(oQueryBuilder, strTableName);
                oQueryBuilder.append(".");
                appendDbObjectName(oQueryBuilder, astrForeignKeys[i]);
                oQueryBuilder.append(" = ");
                appendDbObjectName(oQueryBuilder, oLookup.getSourceDatasetAlias());
                oQueryBuilder.append(".");
                appendDbObjectName(oQueryBuilder, astrPrimaryKeys[i]);
                bFirstIteration = false;
            }
        }
 }

  /**
   * Entry point for WHERE rendering. When a modifier is given, calculated fields in the filter are
   * expanded first; the filter is then rendered by kind. Any other FilterExpression type throws
   * ArgumentException.
   */
  public void appendWhereClause(StringBuilder oQueryBuilder, FilterExpression oFilter, Modifier md) throws Exception
  {
      if (md != null)
          expandCalculatedFieldExpression(md, oFilter);

    if (oFilter instanceof ComparisonExpression)
      appendWhereClause(oQueryBuilder, (ComparisonExpression)oFilter, md);
    else if (oFilter instanceof LogicalExpression)
      appendWhereClause(oQueryBuilder, (LogicalExpression)oFilter, md);
    else if (oFilter instanceof UnaryExpression)
      appendWhereClause(oQueryBuilder, (UnaryExpression)oFilter, md);
    else
      throw new ArgumentException("Unrecognized FilterExpression type.");
  }

  /**
   * Rewrites NOT LIKE as NOT (LIKE), IS NULL as = NULL and IS NOT NULL as <> NULL; the
   * null-constant path later writes the last two as IS NULL and IS NOT NULL. Other comparisons
   * render as (column operator value).
   */
  protected void appendWhereClause(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression, Modifier md) throws Exception
  {
    if (oComparisonExpression.getOperator() == ComparisonOperator.NOTLIKE)
    {
      // Converting WHERE col NOT LIKE value --> WHERE NOT (col LIKE val)
      boolean isDatetimeWithLike = false;
      FilterExpression oFilterExpression;
      if(oComparisonExpression.getExpressionColumn() instanceof FieldID) {
        isDatetimeWithLike = ((FieldID)oComparisonExpression.getExpressionColumn()).isDatetimeWithLike();
      }
      // The datetime-with-LIKE flag is carried over, so the rewritten LIKE still formats a
      // datetime column as text.
      ComparisonExpression oCompareExprn = new ComparisonExpression(oComparisonExpression.getColumn(), ComparisonOperator.LIKE, oComparisonExpression.getExpressionValue(),isDatetimeWithLike);
      oFilterExpression = new UnaryExpression(UnaryOperator.NOT,oCompareExprn);
      appendWhereClause(oQueryBuilder, oFilterExpression, md);
    }
    else if (oComparisonExpression.getOperator() == ComparisonOperator.NOTNULL)
    {
      // Converting WHERE col IS NOT NULL --> WHERE col <> NULL, rendered as IS NOT NULL
      ConstantExpression oConstantExpression = new ConstantExpression(DBNull.getValue());
      // NE against a null constant is caught by isNull later and written as IS NOT NULL.
      FilterExpression oFilterExpression = new ComparisonExpression(oComparisonExpression.getColumn(), ComparisonOperator.NE, oConstantExpression);
      appendWhereClause(oQueryBuilder, oFilterExpression, md);
    }
    else if (oComparisonExpression.getOperator() == ComparisonOperator.NULL)
    {
      // Converting WHERE col IS NULL --> WHERE col = NULL, rendered as IS NULL
      ConstantExpression oConstantExpression = new ConstantExpression(DBNull.getValue());
      FilterExpression oFilterExpression = new ComparisonExpression(oComparisonExpression.getColumn(), ComparisonOperator.EQ, oConstantExpression);
      appendWhereClause(oQueryBuilder, oFilterExpression, md);
    }
    else
    {
      oQueryBuilder.append(" (");
      appendComparisonExpressionColumn(oQueryBuilder, oComparisonExpression, md);
      appendComparisonExpressionOperatorAndValue(oQueryBuilder, oComparisonExpression, md);
      oQueryBuilder.append(") ");
    }
  }

  /**
   * Writes the operator and right side of a comparison whose column is already written. Constant
   * cases are tried in this order: null, app-roles token, current-user token, a single special
   * value, a list containing special values, and a named parameter. Anything else is written as
   * operator plus value expression, with ESCAPE for LIKE.
   */
  protected void appendComparisonExpressionOperatorAndValue(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression, Modifier md) throws Exception
  {
    if (oComparisonExpression.getExpressionValue() instanceof ConstantExpression)
    {
      ConstantExpression oConstant = (ConstantExpression)oComparisonExpression.getExpressionValue();
      if (isNull(oConstant))
      {
        appendIsNullComparisonExpression(oQueryBuilder, oComparisonExpression);
        return;
      }
      else if (isUserAppRolesToken(oConstant.toString()))
      {
        appendIsUserAppRolesTokenExpression(oQueryBuilder, oComparisonExpression);
        return;
      }
      else if (isCurrentUserToken(oConstant.toString()))
      {
        appendIsCurrentUserTokenExpression(oQueryBuilder);
        return;
      }
      else if (isSpecialValue(oConstant))
      {
        appendIsSpecialValueExpression(oQueryBuilder, oComparisonExpression);
        return;
      }
      if (oConstant.getConstant() instanceof List)
      {
        List lstParameters = (List)oConstant.getConstant();
        // ALL or NOW anywhere in the list decides the whole comparison; the other values are not
        // written.
        if( lstParameters.contains(SpecialValue.ALL)||
            lstParameters.contains(SpecialValue.NOW))
        {
          appendIsSpecialValueExpression(oQueryBuilder, oComparisonExpression,lstParameters);
          return;
        }
        else if(lstParameters.contains(SpecialValue.NULL)||
                lstParameters.contains(SpecialValue.BLANK))
        {
          // NULL or BLANK in the list is written first. If other values remain, the parameter
          // joiner (AND for NE, otherwise OR) is written and the column repeated, so the remaining
          // values form a second comparison.
          appendIsSpecialValueExpression(oQueryBuilder, oComparisonExpression, lstParameters);
          boolean onlySpecialValues = true;
          for (Object constant: lstParameters)
          {
            if (!isSpecialValue(constant))
            {
              onlySpecialValues = false;
              break;
            }
          }
          // A list made only of special values is complete after the special-value text.
          if (onlySpecialValues)
            return;
          
          // build filter for each remaining parameter, use AND if NE, OR otherwise
          appendParameterOperator(oQueryBuilder, oComparisonExpression.getOperator());
          appendComparisonExpressionColumn(oQueryBuilder, oComparisonExpression, md);
        }
      }

      Parameter oParameter=null;
      List<Parameter> lstParameters = null;
      if (md != null)
        lstParameters = md.getParameters();

      // Parameter path: the constant names a modifier parameter, so its values are converted to
      // the parameter's data type and each becomes its own comparison, joined by OR (AND for NE).
      // For example, EQ with values 1 and 2 on an INTEGER parameter gives col=1 OR col=2. Special
      // values are dropped from list values first.
      if (((ConstantExpression) oComparisonExpression.getExpressionValue()).getParameterName() != null && lstParameters != null && lstParameters.size() > 0) {
        for (Parameter oParam : lstParameters) {
          if (oParam.getName().equals(((ConstantExpression) oComparisonExpression.getExpressionValue()).getParameterName())) {
            oParameter = oParam;
            break;
          }
        }
        if (oParameter != null) {
          String[] paramValues = null;
          if (oConstant.getConstant() instanceof List)
          {
              paramValues = new String[((List)oConstant.getConstant()).size()];
              int i = -1;
              for (Object obj : (List)oConstant.getConstant())
              {
                if (!isSpecialValue(obj))
                  paramValues[++i] = obj.toString();
              }
              // Trims the array to the values kept. For example, a list of 3 with one special
              // value leaves i at 1, giving length 2.
              paramValues = Arrays.copyOf(paramValues, i + 1);
          }
          else
          {
              String strParamValue = oConstant.getConstant().toString();
              paramValues = new String[1];
              paramValues[0] = strParamValue;
          }
          
          // The parameter's declared type drives conversion. For example, 42 on an INTEGER
          // parameter becomes an Integer and is written unquoted.
          DataTypes oDataType = oParameter.getDataType().toDataTypes();
          boolean isFirstRun = true;
          for (int i=0; i < paramValues.length; i++)
          {
            if (!isFirstRun)
            {
              appendParameterOperator(oQueryBuilder, oComparisonExpression.getOperator());
              appendComparisonExpressionColumn(oQueryBuilder, oComparisonExpression, md);
            }
            if (isUserAppRolesToken(paramValues[i]))
            {
              appendIsUserAppRolesTokenExpression(oQueryBuilder, oComparisonExpression);
            }
            else if (isCurrentUserToken(paramValues[i]))
            {
              appendIsCurrentUserTokenExpression(oQueryBuilder);
            }
            else
            {
              appendComparisonOperator(oQueryBuilder, oComparisonExpression.getOperator());
              appendStringizedValue(oQueryBuilder, getConstant(paramValues[i], oDataType));
              oQueryBuilder.append(" ");
              appendEscapeForLike(oQueryBuilder, oComparisonExpression.getOperator());
            }
            isFirstRun = false;
          }
          // Returns before the generic path so the constant is not written a second time.
          return;
        }
      }
    }
    // Generic path, also reached when a named parameter is not found among the modifier's
    // parameters.
    appendComparisonOperator(oQueryBuilder, oComparisonExpression.getOperator());
    appendExpression(oQueryBuilder, oComparisonExpression.getExpressionValue());
    oQueryBuilder.append(" ");
    appendEscapeForLike(oQueryBuilder, oComparisonExpression.getOperator());
  }

  /**
   * Converts a parameter string to the Java value for its data type. Types not listed stay
   * strings.
   */
  private Object getConstant(String strParamValue, DataTypes oDataType)
  {
    if (oDataType.equals(DataTypes.DATETIME))
    {
      // A DATETIME value containing % is kept as text, as a LIKE pattern rather than a parsed
      // date.
      if (strParamValue.contains("%"))
        return strParamValue;
      return Convert.toDateTime(strParamValue);
    }
    else if (oDataType.equals(DataTypes.DECIMAL))
      return Convert.toDecimal(strParamValue);
    else if (oDataType.equals(DataTypes.FLOAT))
      return Convert.toDouble(strParamValue);
    else if (oDataType.equals(DataTypes.INTEGER))
      return Convert.toInteger(strParamValue);
    else if (oDataType.equals(DataTypes.ITERID))
      return Convert.toLong(strParamValue);
    else if (oDataType.equals(DataTypes.TIMESTAMP))
      return Convert.toDateTime(strParamValue);
    else if (oDataType.equals(DataTypes.BOOLEAN))
      return Convert.toBoolean(strParamValue);

    return strParamValue;
  }

  /**
   * Writes a comparison's left side. A FieldID goes through lookups and quoting, wrapped in
   * to_char with a fixed 12-hour format when it is a datetime compared with LIKE. Any other
   * expression is rendered by appendExpression.
   */
  private void appendComparisonExpressionColumn(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression, Modifier md) throws Exception
  {

      if(oComparisonExpression.getExpressionColumn() instanceof FieldID ) {
          FieldID oFieldID = (FieldID) oComparisonExpression.getExpressionColumn();
          if(oFieldID.isDatetimeWithLike()) {
              // format the datetime as text so LIKE can match it
              oQueryBuilder.append("to_char( ");
          }
          appendColumnNameFromRecordField(oQueryBuilder, oComparisonExpression.getExpressionColumn().toString(), md, false);
          if(oFieldID.isDatetimeWithLike()) {
              oQueryBuilder.append(", 'MM/DD/YYYY HH12:MI:SS.FF3 AM') ");
          }
      } else {
          appendExpression(oQueryBuilder, oComparisonExpression.getExpressionColumn());
      }
  }

  /**
   * Writes the operator's text, then the operand in parentheses, e.g. NOT ( (col LIKE 'a%' ...) ).
   */
  private void appendWhereClause(StringBuilder oQueryBuilder, UnaryExpression oFilter, Modifier md) throws Exception
  {
    oQueryBuilder.append(oFilter.getOperator());
    oQueryBuilder.append(" (");
    appendWhereClause(oQueryBuilder, oFilter.getOperand(), md);
    oQueryBuilder.append(") ");
  }

  /**
   * Both sides of a logical operator stay in parentheses, so AND/OR precedence follows the tree.
   */
  private void appendWhereClause(StringBuilder oQueryBuilder, LogicalExpression oFilter, Modifier md) throws Exception
  {
    oQueryBuilder.append(" (");
    appendWhereClause(oQueryBuilder, oFilter.getLeftExpression(), md);
    oQueryBuilder.append(" ");
    oQueryBuilder.append(oFilter.getOperator());
    oQueryBuilder.append(" ");
    appendWhereClause(oQueryBuilder, oFilter.getRightExpression(), md);
    oQueryBuilder.append(") ");
  }

  /**
   * Calculated fields are ordered by their name as written; other fields are written through
   * lookups and quoting. Each is followed by its sort keyword.
   */
  protected void appendOrderByList(StringBuilder oQueryBuilder, SortInfo[] oSorts, Modifier md) throws Exception
  {
    boolean bFirstIteration = true;

    for (int i = 0; i < oSorts.length; i++)
    {
      SortInfo oSort = oSorts[i];

      if (!bFirstIteration)
        oQueryBuilder.append(", ");

      String strFieldName = oSort.getFieldName();

      if (md.getCalculatedField(strFieldName) == null)
        appendColumnNameFromRecordField(oQueryBuilder, strFieldName, md, false);
      else
        appendDbObjectName(oQueryBuilder, strFieldName);
      oQueryBuilder.append(" ");
      oQueryBuilder.append(SortOrder.toString(oSort.getSortOrder()));
      oQueryBuilder.append(" ");
      bFirstIteration = false;
    }
  }

  /**
   * Dispatches to the overload for the expression's runtime type. A null or unknown type writes
   * nothing.
   */
  public void appendExpression(StringBuilder oQueryBuilder, Expression oExpression) throws Exception
  {
    if (oExpression instanceof AggregateExpression)
      appendExpression(oQueryBuilder, (AggregateExpression)oExpression);
    else if (oExpression instanceof CaseExpression)
      appendExpression(oQueryBuilder, (CaseExpression)oExpression);
    else if (oExpression instanceof ComparisonExpression)
      appendExpression(oQueryBuilder, (ComparisonExpression)oExpression);
    else if (oExpression instanceof ConstantExpression)
      appendExpression(oQueryBuilder, (ConstantExpression)oExpression);
    else if (oExpression instanceof FieldID)
      appendExpression(oQueryBuilder, (FieldID)oExpression);
    else if (oExpression instanceof FunctionExpression)
      appendExpression(oQueryBuilder, (FunctionExpression)oExpression);
    else if (oExpression instanceof LogicalExpression)
      appendExpression(oQueryBuilder, (LogicalExpression)oExpression);
    else if (oExpression instanceof MathExpression)
      appendExpression(oQueryBuilder, (MathExpression)oExpression);
    else if (oExpression instanceof UnaryExpression)
      appendExpression(oQueryBuilder, (UnaryExpression)oExpression);

  }

  /**
   * COUNTDISTINCT becomes COUNT(DISTINCT x) and RANGE becomes MAX(x)-MIN(x). QUOTA becomes
   * SUM(x)/AVG(x), with AVG(x) wrapped in a CASE that turns 0 into NULL by the division guard.
   * PERCENTOFTOTAL goes to a hook that writes nothing here, and other operations use their own
   * name.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, AggregateExpression oAggregateExpression) throws Exception
  {
    if (oAggregateExpression.getOperation() == AggregateOperations.COUNTDISTINCT)
    {
      oQueryBuilder.append("COUNT(DISTINCT ");
      appendExpression(oQueryBuilder, oAggregateExpression.getOperandExpression());
      oQueryBuilder.append(")");
    }
    else if (oAggregateExpression.getOperation() == AggregateOperations.PERCENTOFTOTAL)
    {
        appendPercentOfTotalExpression(oQueryBuilder, oAggregateExpression.getOperandExpression());
    }
    else if (oAggregateExpression.getOperation() == AggregateOperations.RANGE)
    {
        AggregateExpression oMax = new AggregateExpression(oAggregateExpression.getOperandExpression(), AggregateOperations.MAX, null);
        AggregateExpression oMin = new AggregateExpression(oAggregateExpression.getOperandExpression(), AggregateOperations.MIN, null);
        MathExpression oMathExpression = new MathExpression(oMax, Operator.SUB, oMin);

        appendExpression(oQueryBuilder, oMathExpression);
    }
    else if (oAggregateExpression.getOperation() == AggregateOperations.QUOTA)
    {
        AggregateExpression oSum = new AggregateExpression(oAggregateExpression.getOperandExpression(), AggregateOperations.SUM, null);
        AggregateExpression oAverage = new AggregateExpression(oAggregateExpression.getOperandExpression(), AggregateOperations.AVG, null);
        MathExpression oMathExpression = new MathExpression(oSum, Operator.DIV, oAverage);

        appendExpression(oQueryBuilder, oMathExpression);
    }
    else
    {
        constructAggregateGroupFunction(oQueryBuilder, oAggregateExpression.getOperation(), oAggregateExpression.getOperandExpression());
    }
  }

  protected void constructAggregateGroupFunction(StringBuilder oQueryBuilder, AggregateOperations operation, Expression operandExpression) throws Exception
  {
      appendAggregateOperation(oQueryBuilder, operation);
      oQueryBuilder.append("(");
      appendExpression(oQueryBuilder, operandExpression);
      oQueryBuilder.append(")");
  }

  /**
   * Renders CASE [(column)] WHEN (v) THEN (r) ... ELSE (default) END. Comparison and return arrays
   * pair by index, so the return array needs at least as many entries.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, CaseExpression oCaseExpression) throws Exception
  {
    Expression[] oComparisonValues = oCaseExpression.getComparisonValues();
    Expression[] oReturnValues = oCaseExpression.getReturnValues();
    int icCases = oComparisonValues.length;

    oQueryBuilder.append("CASE ");
    if (oCaseExpression.getColumn() != null)
    {
      oQueryBuilder.append("(");
      appendExpression(oQueryBuilder, oCaseExpression.getColumn());
      oQueryBuilder.append(")");
    }

    for (int i = 0; i < icCases; i++)
    {
      oQueryBuilder.append(" WHEN (");
      appendExpression(oQueryBuilder, oComparisonValues[i]);
      oQueryBuilder.append(") THEN (");
      appendExpression(oQueryBuilder, oReturnValues[i]);
      oQueryBuilder.append(")");
    }

    oQueryBuilder.append(" ELSE (");
    appendExpression(oQueryBuilder, oCaseExpression.getDefaultValue());
    oQueryBuilder.append(") END");
  }

  /**
   * Comparison inside a general expression. It uses the same NULL and NOT LIKE rewrites as the
   * WHERE path, but the column is rendered by appendExpression and no modifier is passed, so
   * parameter substitution does not apply.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression) throws Exception
  {
    if (oComparisonExpression.getOperator() == ComparisonOperator.NOTLIKE)
    {
      // Converting WHERE col NOT LIKE value --> WHERE NOT (col LIKE val)
      FilterExpression oFilterExpression;
      ComparisonExpression oCompareExprn = new ComparisonExpression(oComparisonExpression.getColumn(), ComparisonOperator.LIKE, oComparisonExpression.getExpressionValue());
      oFilterExpression = new UnaryExpression(UnaryOperator.NOT,oCompareExprn);
      appendExpression(oQueryBuilder, oFilterExpression);
    }
    else if (oComparisonExpression.getOperator() == ComparisonOperator.NOTNULL)
    {
      // Converting WHERE col IS NOT NULL --> WHERE col <> NULL, rendered as IS NOT NULL
      ConstantExpression oConstantExpression = new ConstantExpression(DBNull.getValue());
      FilterExpression oFilterExpression = new ComparisonExpression(oComparisonExpression.getColumn(), ComparisonOperator.NE, oConstantExpression);
      appendExpression(oQueryBuilder, oFilterExpression);
    }
    else if (oComparisonExpression.getOperator() == ComparisonOperator.NULL)
    {
      // Converting WHERE col IS NULL --> WHERE col = NULL, rendered as IS NULL
      ConstantExpression oConstantExpression = new ConstantExpression(DBNull.getValue());
      FilterExpression oFilterExpression = new ComparisonExpression(oComparisonExpression.getColumn(), ComparisonOperator.EQ, oConstantExpression);
      appendExpression(oQueryBuilder, oFilterExpression);
    }
    else
    {
      oQueryBuilder.append(" (");
      appendExpression(oQueryBuilder, oComparisonExpression.getExpressionColumn());
      appendComparisonExpressionOperatorAndValue(oQueryBuilder, oComparisonExpression, null);
      oQueryBuilder.append(") ");
    }
  }

  /**
   * Constants are written through appendStringizedValue, so strings are quoted and escaped.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, ConstantExpression oConstantExpression) throws Exception
  {
    appendStringizedValue(oQueryBuilder, oConstantExpression.getConstant());
  }

  /**
   * A field with a data object renders as dataObject.sourceColumn, as tagged by
   * getExpandedCalculatedField for lookups. Otherwise only its name is written.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, FieldID oFieldID) throws Exception
  {
      if (oFieldID.isDatetimeWithLike()) {
          // format the datetime as text so LIKE can match it
          oQueryBuilder.append("to_char( ");
      }
      if (oFieldID.getDataObject() != null)
      {
          appendDbObjectName(oQueryBuilder, oFieldID.getDataObject());
          oQueryBuilder.append(".");
          appendDbObjectName(oQueryBuilder, oFieldID.getSourceDataObjectColumn());
      }
      else
      {
          appendDbObjectName(oQueryBuilder, oFieldID.getFieldName());
      }
      if (oFieldID.isDatetimeWithLike()) {
          oQueryBuilder.append(", 'MM/DD/YYYY HH12:MI:SS.FF3 AM') ");
      }
  }

  /**
   * Functions that need special SQL go to their own method. Every other function goes through
   * appendFunctionExpression.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
    switch(oFunctionExpression.getFunction())
    {
      case LOG10:
        appendLog10Function(oQueryBuilder, oFunctionExpression);
        return;
      case DATEADD:
        appendDateAddFunction(oQueryBuilder, oFunctionExpression);
        return;
      case IF:
        appendIfFunction(oQueryBuilder, oFunctionExpression);
        return;
      case NOW:
      case ACTIVENOW:
        appendNowFunction(oQueryBuilder, oFunctionExpression);
        return;
      case REPEAT:
        appendRepeatFunction(oQueryBuilder, oFunctionExpression);
        return;
      case DATEDIFF:
        appendTimeStampDiffFunction(oQueryBuilder, oFunctionExpression);
        return;
      case RANK:
        appendRankFunction(oQueryBuilder, oFunctionExpression);
        return;
      case REPLACE:
        appendReplaceFunction(oQueryBuilder, oFunctionExpression);
        return;
      default:
        appendFunctionExpression(oQueryBuilder, oFunctionExpression);
        return;
    }
  }

  /**
   * Same parenthesised form as the WHERE version, used for logical expressions nested inside other
   * expressions.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, LogicalExpression oLogicalExpression) throws Exception
  {
    oQueryBuilder.append(" (");
    appendExpression(oQueryBuilder, oLogicalExpression.getLeftExpression());
    oQueryBuilder.append(" ");
    oQueryBuilder.append(oLogicalExpression.getOperator());
    oQueryBuilder.append(" ");
    appendExpression(oQueryBuilder, oLogicalExpression.getRightExpression());
    oQueryBuilder.append(") ");
  }

  /**
   * MOD and DIV go through zero guards; other operators go straight to appendMathExpression.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, MathExpression oMathExpression) throws Exception
  {
    if (oMathExpression.getOperation() == Operator.MOD)
    {
      appendModExpression(oQueryBuilder, oMathExpression);
    }
    else if (oMathExpression.getOperation() == Operator.DIV)
    {
      appendDivExpression(oQueryBuilder, oMathExpression);
    }
    else
      appendMathExpression(oQueryBuilder, oMathExpression);
  }

  /**
   * Writes the operator's text followed by the operand in parentheses.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, UnaryExpression oUnaryExpression) throws Exception
  {
    oQueryBuilder.append(oUnaryExpression.getOperator());
    oQueryBuilder.append(" (");
    appendExpression(oQueryBuilder, oUnaryExpression.getOperand());
    oQueryBuilder.append(") ");
  }

  protected void appendColumnNameFromRecordField(StringBuilder oQueryBuilder, String strName, Modifier md, boolean bAlias) throws Exception
  {
    appendColumnNameFromRecordField(oQueryBuilder, strName, strName, md, bAlias);
  }

  /**
   * A field provided by a lookup is written as lookupAlias.sourceColumn, matching the alias
   * appendJoins gives that lookup. The alias is added only when bAlias is set.
   */
  protected void appendColumnNameFromRecordField(StringBuilder oQueryBuilder, String strName, String strAlias, Modifier md, boolean bAlias) throws Exception
  {
    LookupInfo oLookupInfo = null;
    if (md != null)
        oLookupInfo = md.getLookupInfo() == null ? null : md.getLookupInfo().get(strName);

    if (oLookupInfo == null)
    {
      appendDbObjectName(oQueryBuilder, strName);
      if (bAlias)
      {
        oQueryBuilder.append(" AS ");
        appendDbAliasName(oQueryBuilder, strAlias);
      }
    }
    else
    {
      appendDbObjectName(oQueryBuilder, oLookupInfo.getSourceDatasetAlias());
      oQueryBuilder.append(".");
      appendDbObjectName(oQueryBuilder, oLookupInfo.getSourceColumnID());
      if (bAlias)
      {
        oQueryBuilder.append(" AS ");
        appendDbAliasName(oQueryBuilder, strAlias);
      }
    }
  }

  /**
   * Writes the aggregate followed by AS and the field ID, which is the name the outer tree-map
   * select uses.
   */
  private void appendAggregate(StringBuilder oQueryBuilder, Expression oAggregate, String strFieldId) throws Exception
  {
      appendExpression(oQueryBuilder, oAggregate);

      oQueryBuilder.append(" AS ");
      appendDbAliasName(oQueryBuilder, strFieldId);
      oQueryBuilder.append(" ");
  }

  /**
   * Completes the comparison as IS NULL for EQ or LIKE and IS NOT NULL for NE. Any other operator
   * throws.
   */
  protected void appendIsNullComparisonExpression(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression) throws Exception
  {
    oQueryBuilder.append(" IS ");
    if (oComparisonExpression.getOperator() == ComparisonOperator.NE)
      oQueryBuilder.append("NOT ");
    else if (oComparisonExpression.getOperator() != ComparisonOperator.EQ && oComparisonExpression.getOperator() != ComparisonOperator.LIKE)
      throw new ArgumentException("Unrecognized UnaryOperator value.");
    oQueryBuilder.append("NULL ");
  }

  /**
   * Single-constant special values: ALL drops the comparison, NULL and BLANK test for null, and
   * NOW compares with the current time.
   */
  protected void appendIsSpecialValueExpression(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression) throws Exception
  {
    ConstantExpression oConstant = (ConstantExpression)oComparisonExpression.getExpressionValue();
   if (SpecialValue.ALL.equals(oConstant.getConstant()))
    {
      appendAllSpecialValueExpression(oQueryBuilder, oComparisonExpression);
    }
    else if (SpecialValue.NULL.equals(oConstant.getConstant()))
    {
      appendIsNullComparisonExpression(oQueryBuilder, oComparisonExpression);
    }
    else if (SpecialValue.BLANK.equals(oConstant.getConstant()))
    {
      appendBlankSpecialValueExpression(oQueryBuilder, oComparisonExpression);
    }
    else if (SpecialValue.NOW.equals(oConstant.getConstant()))
    {
      appendNowSpecialValueExpression(oQueryBuilder, oComparisonExpression);
    }
  }
  /**
   * The list form checks ALL, NULL, BLANK and NOW in that order and renders only the first one
   * found.
   */
  protected void appendIsSpecialValueExpression(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression, List oListParameters) throws Exception
   {
     if (oListParameters.contains(SpecialValue.ALL))
     {
         appendAllSpecialValueExpression(oQueryBuilder, oComparisonExpression);
     }
     else if (oListParameters.contains(SpecialValue.NULL))
     {
        appendIsNullComparisonExpression(oQueryBuilder, oComparisonExpression);
     }
     else if (oListParameters.contains(SpecialValue.BLANK))
     {
         appendBlankSpecialValueExpression(oQueryBuilder, oComparisonExpression);
     }
     else if (oListParameters.contains(SpecialValue.NOW))
     {
         appendNowSpecialValueExpression(oQueryBuilder, oComparisonExpression);
     }
   }
  /**
   * The column has already been written, so its text is rendered again into a scratch builder, and
   * everything from its last occurrence onward is cut. A constant condition then takes its place:
   * 1 = 1 keeps every row, and 1 <> 1 for NE keeps none.
   */
  protected void appendAllSpecialValueExpression(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression) throws Exception
   {
     StringBuilder oExpressionBuilder = new StringBuilder();
     // Uses the current Processor's modifier when there is one, so lookups resolve the column to
     // the same text that was first written.
     appendComparisonExpressionColumn(oExpressionBuilder, oComparisonExpression, getProcessor() != null ? getProcessor().getModifier() : null);

     //unwind input Builder to remove columnName, must remove so
     //the following select statement builds properly
     oQueryBuilder.replace(oQueryBuilder.toString().lastIndexOf(oExpressionBuilder.toString()),oQueryBuilder.length(),"");

     if (oComparisonExpression.getOperator() == ComparisonOperator.NE)
     {
       oQueryBuilder.append(" 1 <> 1 ");
     }
     else
     {
       // set filter to return all rows
       oQueryBuilder.append(" 1 = 1 ");
     }
   }
   /**
    * BLANK is tested as null: IS NOT NULL for NE, IS NULL otherwise.
    */
   protected void appendBlankSpecialValueExpression(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression) throws Exception
   {
     if (oComparisonExpression.getOperator() == ComparisonOperator.NE)
      oQueryBuilder.append(" IS NOT NULL ");
     else
        oQueryBuilder.append(" IS NULL ");
   }
   /**
    * For example, GT gives > followed by the dialect's NOW function.
    */
   protected void appendNowSpecialValueExpression(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression) throws Exception
   {
      oQueryBuilder.append(" ");
      appendComparisonOperator(oQueryBuilder, oComparisonExpression.getOperator());
      oQueryBuilder.append(" ");
      Expression oExpression = new FunctionExpression(CalculatedFieldFunction.NOW, new Expression[0]);
      appendExpression(oQueryBuilder, oExpression);
      oQueryBuilder.append(" ");
   }
  /**
   * Roles come from the config service through getRolesForUser(null). With roles, it writes IN, or
   * NOT IN for NE and NILIST, with each role quoted and escaped. With no roles, it removes the
   * column already written and writes 1 = 0, so no row matches, whatever the operator.
   */
  protected void appendIsUserAppRolesTokenExpression(StringBuilder oQueryBuilder, ComparisonExpression oComparisonExpression) throws Exception
  {
     //Retrieve the user's list of defined app roles to allow comparison based on user security
     ConfigSession oConfigSession = (ConfigSession)BeamServiceLocator.getInstance().getService("composerAPIService");
     List<String> olstAppRoles = oConfigSession.getRolesForUser(null);

     if (olstAppRoles != null && !olstAppRoles.isEmpty())
     {
       if(oComparisonExpression.getOperator() == ComparisonOperator.NE  ||
          oComparisonExpression.getOperator() == ComparisonOperator.NILIST)
          oQueryBuilder.append(" NOT IN ");
      else
        oQueryBuilder.append(" IN ");

        oQueryBuilder.append("( ");

        boolean bIsFirstIteration = true;

        for (String strAppRoleName : olstAppRoles)
        {
          if (!bIsFirstIteration)
          {
              oQueryBuilder.append(",");
          }

          oQueryBuilder.append("'");
          appendEscapedString(oQueryBuilder, String.valueOf(strAppRoleName));
          oQueryBuilder.append("'");
          bIsFirstIteration = false;
        }

        oQueryBuilder.append(") ");
      }
      else
      {
        StringBuilder oExpressionBuilder = new StringBuilder();
        appendExpression(oExpressionBuilder, oComparisonExpression.getExpressionColumn());

        //unwind input Builder to remove columnName, must remove so
        //the following select statement builds properly
        oQueryBuilder.replace(oQueryBuilder.toString().lastIndexOf(oExpressionBuilder.toString()),oQueryBuilder.length(),"");
        oQueryBuilder.append(" 1 = 0 ");
      }
  }

  /**
   * Always compares with =, whatever the expression's operator, against the quoted current user
   * name.
   */
  protected void appendIsCurrentUserTokenExpression(StringBuilder oQueryBuilder) throws Exception
  {
    oQueryBuilder.append(" = ");
    oQueryBuilder.append("'");
    appendEscapedString(oQueryBuilder, String.valueOf(SecurityUtils.getCurrentUserName()));
    oQueryBuilder.append("'");
    oQueryBuilder.append(" ");
  }

  protected void appendComparisonOperator(StringBuilder oQueryBuilder, ComparisonOperator eComparisonOperator) throws Exception
  {
    String strComparisonOperator = getComparisonOperator(eComparisonOperator);
    oQueryBuilder.append(strComparisonOperator);
  }

  /**
   * Maps each supported operator to SQL text; LIKE, IN and NOT IN carry their own spaces. Any
   * operator not listed throws ArgumentException.
   */
  protected String getComparisonOperator(ComparisonOperator eComparisonOperator) throws Exception
  {
    switch (eComparisonOperator)
    {
      case EQ:    return "=";
      case GT:    return ">";
      case GE:    return ">=";
      case LT:    return "<";
      case LE:    return "<=";
      case NE:    return "<>";
      case LIKE:  return " LIKE ";
      case INLIST:  return " IN ";
      case NILIST:  return " NOT IN ";
      default:
        throw new ArgumentException("Unrecognized ComparisonOperator value.");
    }
  }

  protected void appendParameterOperator(StringBuilder oQueryBuilder, ComparisonOperator eComparisonOperator) throws Exception
  {
    String strComparisonOperator = getParameterOperator(eComparisonOperator);
    oQueryBuilder.append(strComparisonOperator);
  }

  /**
   * Joins repeated comparisons from one parameter: NE joins with AND, so the value must differ
   * from all; every other operator joins with OR, so any value matches.
   */
  protected String getParameterOperator(ComparisonOperator eComparisonOperator) throws Exception
  {
    switch (eComparisonOperator)
    {
      case EQ:    return " OR ";
      case NE:    return " AND ";
      default: return " OR ";
    }
  }

  /**
   * The LIKE escape here is a backslash written as a quoted literal through appendStringizedValue.
   * Hierarchy filters use ! instead.
   */
  protected void appendEscapeForLike(StringBuilder oQueryBuilder, ComparisonOperator eOperator) throws Exception
  {
    if (eOperator == ComparisonOperator.LIKE)
    {
      oQueryBuilder.append("ESCAPE ");
      appendStringizedValue(oQueryBuilder,"\\");
    }
  }

  /**
   * FirstInGroup maps to MAX and LastInGroup to MIN. Other operations are written by their enum
   * name, e.g. SUM.
   */
  protected void appendAggregateOperation(StringBuilder oQueryBuilder, AggregateOperations eOperation) throws Exception
  {
    switch (eOperation)
    {
      case FirstInGroup:
      {
          oQueryBuilder.append("MAX");
          break;
      }

      case LastInGroup:
      {
          oQueryBuilder.append("MIN");
          break;
      }

      default:
      {
          oQueryBuilder.append(eOperation);
      }
    }
  }

  /**
   * Strings are quoted with quotes doubled, and DateTime is quoted from its toString. Null or
   * DBNull becomes NULL, booleans become 1/0, and lists become a parenthesised comma list rendered
   * recursively. A java.util.Date is first turned into DateTime; anything else is written by
   * toString, so numbers stay unquoted.
   */
  protected void appendStringizedValue(StringBuilder oQueryBuilder, Object oValue) throws Exception
  {
    if (oValue instanceof String)
    {
      oQueryBuilder.append("'");
      appendEscapedString(oQueryBuilder,(String)oValue);
      oQueryBuilder.append("'");
    }
    else if (oValue instanceof DateTime)
    {
      oQueryBuilder.append("'");
      oQueryBuilder.append(oValue.toString());
      oQueryBuilder.append("'");
    }
    else if (oValue == null || DBNull.value.equals(oValue))
      oQueryBuilder.append("NULL");
    else if (oValue instanceof Boolean)
    {
      oQueryBuilder.append(((Boolean)oValue).booleanValue() ? "1" : "0");
    }
    else if(oValue instanceof List)
    {
        oQueryBuilder.append(" (");
        boolean bIsFirstIteration = true;
        for (Object obj : (List) oValue)
        {
            if (!bIsFirstIteration)
            {
                oQueryBuilder.append(",");
            }
            appendStringizedValue(oQueryBuilder,obj);
            bIsFirstIteration = false;
        }
        oQueryBuilder.append(") ");
    }
    else if (oValue instanceof Date)
    {
      appendStringizedValue(oQueryBuilder, new DateTime(((Date)oValue).getTime()));
    }
    else
      oQueryBuilder.append(oValue.toString());
  }


  /**
   * LOG10 guard: a literal 0 argument is set to NULL on the argument itself. A non-literal
   * argument is wrapped in a CASE that maps 0 to NULL, so LOG10 never receives zero.
   */
  protected void appendLog10Function(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
    Expression oArgument = oFunctionExpression.getArguments()[0];
    if (oArgument instanceof ConstantExpression)
    {
      if (isExpressionZeroLiteral(oArgument))
      {
        ((ConstantExpression)oArgument).setConstant(DBNull.value);
      }
      appendFunctionExpression(oQueryBuilder, oFunctionExpression);
    }
    else
    {
      FunctionExpression oNewFunctionExpression = new FunctionExpression(CalculatedFieldFunction.LOG10, new Expression[]{getConvertZeroToNullExpression(oArgument)});
      appendFunctionExpression(oQueryBuilder, oNewFunctionExpression);
    }
  }

  /**
   * DATEADD reads date, years, months, days, hours, minutes and seconds from an 8-argument call,
   * and date, years, quarters, months, weeks, days, hours, minutes and seconds from any other
   * call. In the 8-argument form quarters and weeks default to 0. The output is
   * CAST(ADD_MONTHS(date + intervals, months) AS TIMESTAMP), and zero literals are skipped.
   */
  protected void appendDateAddFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
    Expression oDate = oFunctionExpression.getArguments()[0];
    Expression oYears = null, oQuarters = new ConstantExpression(new Integer(0)), oMonths  = null, oWeeks = new ConstantExpression(new Integer(0)), oDays = null, oHours = null, oMinutes = null, oSeconds = null;

    if (oFunctionExpression.getArguments().length == 8)
    {
      oYears = oFunctionExpression.getArguments()[1];
      oMonths = oFunctionExpression.getArguments()[2];
      oDays = oFunctionExpression.getArguments()[3];
      oHours = oFunctionExpression.getArguments()[4];
      oMinutes = oFunctionExpression.getArguments()[5];
      oSeconds = oFunctionExpression.getArguments()[6];
    }
    else
    {
      oYears = oFunctionExpression.getArguments()[1];
      oQuarters = oFunctionExpression.getArguments()[2];
      oMonths = oFunctionExpression.getArguments()[3];
      oWeeks = oFunctionExpression.getArguments()[4];
      oDays = oFunctionExpression.getArguments()[5];
      oHours = oFunctionExpression.getArguments()[6];
      oMinutes = oFunctionExpression.getArguments()[7];
      oSeconds = oFunctionExpression.getArguments()[8];
    }

    // Years, weeks, days, hours, minutes and seconds are added to the date as intervals inside
    // ADD_MONTHS; quarters and months form its month count.
    oQueryBuilder.append("CAST(ADD_MONTHS(");
    appendExpression(oQueryBuilder, oDate);

    appendDateAddInterval(oQueryBuilder, "NUMTOYMINTERVAL", "YEAR", oYears);

    if (!isExpressionZeroLiteral(oWeeks))
    {
      // When weeks is a math expression with a numeric constant on the right, that constant is
      // multiplied by 7 so the value counts days. For example, w*1 becomes w*7.
      if (oWeeks instanceof MathExpression)
      {
        Expression oRightExpression = ((MathExpression)oWeeks).getRightOperand();
        if(oRightExpression instanceof ConstantExpression)
        {
          Object oConstant = ((ConstantExpression)oRightExpression).getConstant();
          if (isObjectNumeric(oConstant))
          {
            if (((Number)oConstant).intValue() != 0)
              ((ConstantExpression)oRightExpression).setConstant(new Integer(((Number)oConstant).intValue()*7));
          }
        }
      }
      appendDateAddInterval(oQueryBuilder, "NUMTODSINTERVAL", "DAY", oWeeks);
    }

    appendDateAddInterval(oQueryBuilder, "NUMTODSINTERVAL", "DAY", oDays);

    appendDateAddInterval(oQueryBuilder, "NUMTODSINTERVAL", "HOUR", oHours);

    appendDateAddInterval(oQueryBuilder, "NUMTODSINTERVAL", "MINUTE", oMinutes);

    appendDateAddInterval(oQueryBuilder, "NUMTODSINTERVAL", "SECOND", oSeconds);

    oQueryBuilder.append(",");

    // Quarters become months in the same way, by tripling a numeric constant on the right, e.g.
    // q*1 becomes q*3, and are added to months. When quarters is a zero literal only months is
    // written.
    if (!isExpressionZeroLiteral(oQuarters))
    {
      if (oQuarters instanceof MathExpression)
      {
        Expression oRightExpression = ((MathExpression)oQuarters).getRightOperand();
        if(oRightExpression instanceof ConstantExpression)
        {
          Object oConstant = ((ConstantExpression)oRightExpression).getConstant();
          if (isObjectNumeric(oConstant))
          {
            if (((Number)oConstant).intValue() != 0)
              ((ConstantExpression)oRightExpression).setConstant(new Integer(((Number)oConstant).intValue()*3));
          }
        }
      }
      appendExpression(oQueryBuilder, oQuarters);
      if (!isExpressionZeroLiteral(oMonths))
      {
        oQueryBuilder.append(" + ");
        appendExpression(oQueryBuilder, oMonths);
      }
    }
    else
    {
        appendExpression(oQueryBuilder, oMonths);
    }

    oQueryBuilder.append(") AS TIMESTAMP)");
  }

  /**
   * IF becomes a CASE. A filter condition is used as the WHEN test; any other first argument is
   * compared with 1, so IF(x, a, b) gives CASE (x) WHEN (1) THEN (a) ELSE (b) END.
   */
  private void appendIfFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
    CaseExpression oCaseExpression;
    if (oFunctionExpression.getArguments()[0] instanceof FilterExpression)
        oCaseExpression = new CaseExpression(null, (FilterExpression)oFunctionExpression.getArguments()[0],
                oFunctionExpression.getArguments()[1], oFunctionExpression.getArguments()[2]);
    else
        oCaseExpression = new CaseExpression(oFunctionExpression.getArguments()[0], 
                new ConstantExpression(1),
                oFunctionExpression.getArguments()[1], oFunctionExpression.getArguments()[2]);

    appendExpression(oQueryBuilder, oCaseExpression);
  }

  /**
   * Written as a plain function call unless a dialect overrides it.
   */
  protected void appendRepeatFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
      appendFunctionExpression(oQueryBuilder, oFunctionExpression);
  }

  /**
   * Written as a plain function call unless a dialect overrides it.
   */
  protected void appendReplaceFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
      appendFunctionExpression(oQueryBuilder, oFunctionExpression);
  }

  /**
   * CONCAT is nested pairwise, AGO goes to a hook, and outlier functions are rewritten against the
   * outlier aliases. Other functions are written as name(args).
   */
  protected void appendFunctionExpression(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
    if (oFunctionExpression.getFunction().equals(CalculatedFieldFunction.CONCAT)) {
      appendConcatFunctionExpression(oQueryBuilder, oFunctionExpression);
    } else if (oFunctionExpression.getFunction().equals(CalculatedFieldFunction.AGO)) {
      appendAGOFunctionExpression(oQueryBuilder, oFunctionExpression);
    } else if (isOutlierExpression(oFunctionExpression))
    {
      appendOutlierFunctionExpression(oFunctionExpression, oQueryBuilder);
    } else {
      appendFunctionName(oQueryBuilder, oFunctionExpression.getFunction());
      oQueryBuilder.append("(");
      appendFunctionArguments(oQueryBuilder, oFunctionExpression.getFunction(), oFunctionExpression.getArguments());
      oQueryBuilder.append(")");
    }
  }

  /**
   * A literal zero divisor gives NULL in place of MOD. A non-literal divisor is wrapped so that 0
   * becomes NULL.
   */
  protected void appendModExpression(StringBuilder oQueryBuilder, MathExpression oModExpression) throws Exception
  {
    if (oModExpression.getRightOperand() instanceof ConstantExpression)
    {
      if (isExpressionZeroLiteral(oModExpression.getRightOperand()))
      {
        appendStringizedValue(oQueryBuilder, DBNull.value);
      }
      else
      {
        appendModExpression(oQueryBuilder, oModExpression.getLeftOperand(), oModExpression.getRightOperand());
      }
    }
    else
    {
      appendModExpression(oQueryBuilder, oModExpression.getLeftOperand(), getConvertZeroToNullExpression(oModExpression.getRightOperand()));
    }
  }

  protected void appendModExpression(StringBuilder oQueryBuilder, Expression oLeftOperand, Expression oRightOperand) throws Exception
  {
    oQueryBuilder.append("MOD(");
    appendExpression(oQueryBuilder, oLeftOperand);
    oQueryBuilder.append(",");
    appendExpression(oQueryBuilder, oRightOperand);
    oQueryBuilder.append(")");
  }

  /**
   * Hook that writes nothing here.
   */
  protected void appendPercentOfTotalExpression(StringBuilder oQueryBuilder, Expression oExpression) throws Exception
  {

  }
  
  /**
   * Hook that writes nothing here.
   */
  protected void appendRankFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
    
  }

  /**
   * Same zero guard for division: x/0 renders as NULL, and x/y as (x/CASE (y) WHEN (0) THEN (NULL)
   * ELSE (y) END).
   */
  protected void appendDivExpression(StringBuilder oQueryBuilder, MathExpression oDivExpression) throws Exception
  {
    if (oDivExpression.getRightOperand() instanceof ConstantExpression)
    {
      if (isExpressionZeroLiteral(oDivExpression.getRightOperand()))
      {
        appendStringizedValue(oQueryBuilder, DBNull.value);
      }
      else
      {
        appendMathExpression(oQueryBuilder, oDivExpression);
      }
    }
    else
    {
      MathExpression oNewMathExpression = new MathExpression(oDivExpression.getLeftOperand(), oDivExpression.getOperation(), getConvertZeroToNullExpression(oDivExpression.getRightOperand()));
      appendMathExpression(oQueryBuilder, oNewMathExpression);
    }
  }

  /**
   * When both sides are datetimes they are turned into a difference in seconds. ADD with a string
   * on either side becomes CONCAT; anything else is written as (left op right).
   */
  protected void appendMathExpression(StringBuilder oQueryBuilder, MathExpression oMathExpression) throws Exception
  {
    if (isDateTimeMathExpression(oMathExpression))
      appendDateTimeMathExpression(oQueryBuilder, oMathExpression);
    else if (isConcatStringsMathExpression(oMathExpression)) {
      appendExpression(oQueryBuilder, new FunctionExpression(CalculatedFieldFunction.CONCAT, new Expression[]{oMathExpression.getLeftOperand(), oMathExpression.getRightOperand()}));
    } else
      appendRegularMathExpression(oQueryBuilder, oMathExpression);
  }

  protected void appendRegularMathExpression(StringBuilder oQueryBuilder, MathExpression oMathExpression) throws Exception
  {
    oQueryBuilder.append("(");
    appendExpression(oQueryBuilder, oMathExpression.getLeftOperand());
    appendMathOperator(oQueryBuilder, oMathExpression.getOperation());
    appendExpression(oQueryBuilder, oMathExpression.getRightOperand());
    oQueryBuilder.append(")");
  }

  /**
   * Doubles every single quote, e.g. it's becomes it''s, so the value fits inside a quoted SQL
   * literal.
   */
  protected void appendEscapedString(StringBuilder oQueryBuilder, String strValue) throws Exception
  {
    oQueryBuilder.append(strValue.replaceAll("'", "''"));
  }

  /**
   * Returns CASE (e) WHEN (0) THEN (NULL) ELSE (e) END, which renders e twice.
   */
  protected Expression getConvertZeroToNullExpression(Expression oExpression) throws Exception
  {
    return new CaseExpression(oExpression, new ConstantExpression(0), new ConstantExpression(DBNull.value), oExpression);
  }

  /**
   * True only for a ConstantExpression holding a Number whose int value is 0.
   */
  protected boolean isExpressionZeroLiteral(Expression oExpression) throws Exception
  {
    return (oExpression instanceof ConstantExpression ? isConstantZeroLiteral((ConstantExpression)oExpression) : false);
  }

  private boolean isConstantZeroLiteral(ConstantExpression oConstantExpression) throws Exception
  {
    Object oConstant = oConstantExpression.getConstant();
    return (isObjectNumeric(oConstant) ? ((Number)oConstant).intValue() == 0 : false);
  }
  /**
   * Appends + FUNC(amount, 'TYPE') unless the amount is a zero literal. For example,
   * NUMTODSINTERVAL with amount 3 and DAY gives + NUMTODSINTERVAL(3, 'DAY').
   */
  private void appendDateAddInterval(StringBuilder oQueryBuilder, String strFunc, String strType, Expression oAmount) throws Exception
  {
    if (isExpressionZeroLiteral(oAmount))
      return;

    oQueryBuilder.append(" + ");
    oQueryBuilder.append(strFunc);
    oQueryBuilder.append("(");
    appendExpression(oQueryBuilder, oAmount);
    oQueryBuilder.append(", '");
    oQueryBuilder.append(strType);
    oQueryBuilder.append("')");
  }

  /**
   * True when both sides are datetimes. A side counts as a datetime when its result type is
   * DateTime or, for a FieldID, when the dataset field in the current Processor's modifier has
   * type DATETIME. All four left/right combinations are checked.
   */
  private boolean isDateTimeMathExpression(MathExpression oMathExpression) throws Exception
  {
    return (oMathExpression.getLeftOperand().getResultType() == DateTime.class &&
      oMathExpression.getRightOperand().getResultType() == DateTime.class) ||
      (oMathExpression.getLeftOperand() instanceof FieldID && getProcessor() != null && getProcessor().getModifier() != null && getProcessor().getModifier().getDatasetField(((FieldID)oMathExpression.getLeftOperand()).getFieldName()) != null && getProcessor().getModifier().getDatasetField(((FieldID)oMathExpression.getLeftOperand()).getFieldName()).getDataType() == DataTypes.DATETIME &&
       oMathExpression.getRightOperand().getResultType() == DateTime.class) ||
      (oMathExpression.getLeftOperand().getResultType() == DateTime.class &&
       oMathExpression.getRightOperand() instanceof FieldID && getProcessor() != null && getProcessor().getModifier() != null && getProcessor().getModifier().getDatasetField(((FieldID)oMathExpression.getRightOperand()).getFieldName()) != null && getProcessor().getModifier().getDatasetField(((FieldID)oMathExpression.getRightOperand()).getFieldName()).getDataType() == DataTypes.DATETIME) ||
      (oMathExpression.getLeftOperand() instanceof FieldID && getProcessor() != null && getProcessor().getModifier() != null && getProcessor().getModifier().getDatasetField(((FieldID)oMathExpression.getLeftOperand()).getFieldName()) != null && getProcessor().getModifier().getDatasetField(((FieldID)oMathExpression.getLeftOperand()).getFieldName()).getDataType() == DataTypes.DATETIME &&
       oMathExpression.getRightOperand() instanceof FieldID && getProcessor() != null && getProcessor().getModifier() != null && getProcessor().getModifier().getDatasetField(((FieldID)oMathExpression.getRightOperand()).getFieldName()) != null && getProcessor().getModifier().getDatasetField(((FieldID)oMathExpression.getRightOperand()).getFieldName()).getDataType() == DataTypes.DATETIME);
  }

  /**
   * Casts both sides to DATE, applies the operator, and multiplies by 24*60*60, so a one-day
   * difference gives 86400 seconds.
   */
  protected void appendDateTimeMathExpression(StringBuilder oQueryBuilder, MathExpression oMathExpression) throws Exception
  {
    oQueryBuilder.append("((CAST(");
    appendExpression(oQueryBuilder, oMathExpression.getLeftOperand());
    oQueryBuilder.append(" AS DATE) ");
    appendMathOperator(oQueryBuilder, oMathExpression.getOperation());
    oQueryBuilder.append(" CAST(");
    appendExpression(oQueryBuilder, oMathExpression.getRightOperand());
    oQueryBuilder.append(" AS DATE)) * 24 * 60 * 60) ");
  }

  private boolean isObjectNumeric(Object oObj) throws Exception
  {
      return oObj instanceof Number;
  }

  /**
   * Both Java null and DBNull count as SQL NULL.
   */
  protected boolean isNull(ConstantExpression oConstantExpression) throws Exception
  {
    return oConstantExpression.getConstant() == null || DBNull.value.equals(oConstantExpression.getConstant()) ;
  }

  /**
   * True for ALL, NULL, BLANK or NOW as the constant. The Object overload below tests list
   * elements.
   */
  protected boolean isSpecialValue(ConstantExpression oConstantExpression) throws Exception
  {
    return  SpecialValue.ALL.equals(oConstantExpression.getConstant()) ||
            SpecialValue.NULL.equals(oConstantExpression.getConstant()) ||
            SpecialValue.BLANK.equals(oConstantExpression.getConstant()) ||
            SpecialValue.NOW.equals(oConstantExpression.getConstant());
  }
  protected boolean isSpecialValue(Object constant) throws Exception
  {
    return  SpecialValue.ALL.equals(constant) ||
            SpecialValue.NULL.equals(constant) ||
            SpecialValue.BLANK.equals(constant) ||
            SpecialValue.NOW.equals(constant);
  }
  /**
   * Matches &user_app_roles with or without brackets, ignoring case.
   */
  protected boolean isUserAppRolesToken(String in_strConstant) throws Exception
  {
    return "&user_app_roles".equalsIgnoreCase(in_strConstant) || "[&user_app_roles]".equalsIgnoreCase(in_strConstant);
  }

  /**
   * Matches &CURRENT_USER with or without brackets, ignoring case.
   */
  protected boolean isCurrentUserToken(String in_strConstant) throws Exception
  {
    return "&CURRENT_USER".equalsIgnoreCase(in_strConstant) || "[&CURRENT_USER]".equalsIgnoreCase(in_strConstant);
  }

  /**
   * An ADD counts as string concatenation when either side's result type is String.
   */
  private boolean isConcatStringsMathExpression(MathExpression oMathExpression) throws Exception
  {
    return (oMathExpression.getLeftOperand().getResultType() == String.class && oMathExpression.getOperation() == Operator.ADD) ||
            (oMathExpression.getRightOperand().getResultType() == String.class && oMathExpression.getOperation() == Operator.ADD);
  }

  protected void appendMathOperator(StringBuilder oQueryBuilder, Operator eOperator) throws Exception
  {
    switch (eOperator)
    {
      case ADD:
      {
        oQueryBuilder.append("+");
        break;
      }

      case SUB:
      {
        oQueryBuilder.append("-");
        break;
      }

      case MUL:
      {
        oQueryBuilder.append("*");
        break;
      }

      case DIV:
      {
        oQueryBuilder.append("/");
        break;
      }

      case MOD:
      {
        oQueryBuilder.append("%");
        break;
      }

      default:
      {
        throw new ArgumentException("Unrecognized math operator.");
      }
    }
  }

  /**
   * Nests CONCAT calls pairwise. For a, b, c, d it writes CONCAT(a,CONCAT(b,CONCAT(c,d))): with n
   * arguments the loop writes n-2 outer calls, and the closing loop writes n-1 parentheses.
   */
  protected void appendConcatFunctionExpression(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {
    Expression[] oExpressionArgs = oFunctionExpression.getArguments();
    int iArgumentSizeCounter = oExpressionArgs.length;
    //wrap every argument except the last two in its own nested function call
    int i = 0;
    while((iArgumentSizeCounter - i) > 2)
    {
      appendFunctionName(oQueryBuilder,oFunctionExpression.getFunction());
      oQueryBuilder.append("(");
      appendExpression(oQueryBuilder, oExpressionArgs[i]);
      oQueryBuilder.append(",");
      i++;
    }
    //innermost call takes the last two arguments
    appendFunctionName(oQueryBuilder,oFunctionExpression.getFunction());
    oQueryBuilder.append("(");
    appendExpression(oQueryBuilder, oExpressionArgs[i]);
    oQueryBuilder.append(",");
    appendExpression(oQueryBuilder, oExpressionArgs[i+1]);

    // close the parentheses of all nested calls
    for (int j = 0; j <= i; j++)
    {
      oQueryBuilder.append(")");
    }
  }

  /**
   * Hook after the select list; it writes nothing here.
   */
  protected void appendInternalID(StringBuilder oQueryBuilder, Modifier md)
  {
  }

  /**
   * Hook for AGO; it writes nothing here.
   */
  protected void appendAGOFunctionExpression(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception
  {

  }

  /**
   * Called before the Processor is stored for the thread.
   */
  protected void preProcessing(Processor processor)
  {
  }

  protected void postProcessingForColumnList(Processor processor, StringBuilder oQueryBuilder) throws Exception
  {

  }

  protected void postProcessingForAggregates(Processor processor, StringBuilder oQueryBuilder) throws Exception
  {
  }

  /**
   * For outlier queries, writes WHERE with the non-outlier part of the modifier's filter that
   * appendInlineViewForOutlier stored on the helper. When that text is blank, nothing is written.
   */
  protected void postProcessingForWhere(Processor processor, StringBuilder oQueryBuilder) throws Exception
  {
    OutlierHelper helper = (OutlierHelper)processor.getPostProcessorByType(PostProcessorType.OUTLIER.name());
    if( helper != null && helper.getFilterExpression() != null && helper.getFilterExpression().trim().length() > 0) {
      oQueryBuilder.append(" WHERE ");
      processor.setWhereExists(true);
      oQueryBuilder.append(helper.getFilterExpression());
    }
  }

  protected void postProcessingForGroupBy(Processor processor, StringBuilder oQueryBuilder) throws Exception
  {

  }

  protected void postProcessingForOrderBy(Processor processor, StringBuilder oQueryBuilder) throws Exception
  {

  }

  /**
   * When outlier comparisons were collected, wraps the whole query as SELECT * FROM (query) alias
   * WHERE c1 OR c2 ... . This filters on the computed outlier columns, which exist only in the
   * inner SELECT list.
   */
  protected void postProcessing(Processor processor, StringBuilder oQueryBuilder) throws Exception
  {
    OutlierHelper helper = (OutlierHelper)processor.getPostProcessorByType(PostProcessorType.OUTLIER.name());
    if( helper != null ) {
      List<OutlierHelper.Expression> expressions = helper.getExpressions();
      if( expressions != null && expressions.size() > 0 ) {
        oQueryBuilder.insert(0,"SELECT * FROM (");
        oQueryBuilder.append(")");
        appendTableAlias(oQueryBuilder, InlineViewConstants.INLINEVIEW_OUTLIER_OUTER_QUERY_NAME);
        oQueryBuilder.append(" WHERE ");
        appendOutlierFilters(oQueryBuilder, expressions);
      }
    }
  }
  
  /**
   * Joins the collected outlier conditions with OR.
   */
  private void appendOutlierFilters(StringBuilder oQueryBuilder, List<OutlierHelper.Expression> expressions) {
    for (int i=0; i<expressions.size(); i++) {
      oQueryBuilder.append(expressions.get(i).getFilterExpression());
      if( i != expressions.size() -1) {
        oQueryBuilder.append(LogicalOperator.OR.name() + " ");
      }
    }
  }

  /**
   * Renders STDDEVSFROMMEAN as (measure-avgAlias)/stddevAlias and VARIANCESFROMMEAN as
   * ((measure-avgAlias)/avgAlias)*100, where the aliases name columns of the outlier inline view.
   * It records an OutlierInfo on the Processor's helper, creating the helper on first use. Only a
   * non-group query with a select-list calculated field is accepted; otherwise a BeamException is
   * thrown.
   */
  protected void appendOutlierFunctionExpression(FunctionExpression functionExp, StringBuilder oQueryBuilder) throws Exception {
    
    Processor processor = getProcessor();

    if( processor.isGroupQuery())
      throw new BeamException("VarianceFunctionNotApplicable", new Serializable[0]);
    
    CalculatedRecordFieldInfo crfiField = processor.getCalculatedField();
    if(crfiField == null) 
      throw new BeamException("VarianceFunctionNotInSelectList", new Serializable[0]);
    
    OutlierHelper helper = getOutlierHelper(processor);
    if(helper == null) {
      helper = new OutlierHelper();
      processor.addPostProcessor(PostProcessorType.OUTLIER, helper);
    }

    Expression[] aexprArguments = functionExp.getArguments();
    // Aliases are numbered from helper.size() + 1, e.g. a count of 1 gives OUTLIER_AVG2 and
    // OUTLIER_STDDEV2.
    int counter = helper.size() + 1;
    String avgAlias = "OUTLIER_AVG"+counter;
    String stddevAlias = "OUTLIER_STDDEV"+counter;
    StringBuilder measureBuilder = new StringBuilder();
    // The measure is rendered to text once and reused both in the expression and in the
    // OutlierInfo.
    appendExpression(measureBuilder, aexprArguments[0]);
    boolean isStdDevFromMean = false;

    if( functionExp.getFunction() == CalculatedFieldFunction.STDDEVSFROMMEAN) {
      constructSTDDEVFROMMEAN(oQueryBuilder, avgAlias, stddevAlias, measureBuilder.toString());
      isStdDevFromMean = true;
    }
    else if( functionExp.getFunction() == CalculatedFieldFunction.VARIANCESFROMMEAN) {
      constructVARIANCEFROMMEAN(oQueryBuilder, avgAlias, measureBuilder.toString());
    }

    helper.addOutlierInfo(new OutlierHelper.OutlierInfo(crfiField.getFieldName(), crfiField.getDisplayName(), avgAlias, stddevAlias, measureBuilder.toString(), isStdDevFromMean));
  }

  /**
   * Returns null when there is no Processor or no outlier helper registered on it.
   */
  protected OutlierHelper getOutlierHelper(Processor processor) {
    return (processor != null)?(OutlierHelper)processor.getPostProcessorByType(PostProcessorType.OUTLIER.name()):null;
  }

  /**
   * Null outside a constructSelectQuery call on this thread.
   */
  protected Processor getProcessor() {
    return m_oCurrentProcessor.get();
  }
  
  private void constructSTDDEVFROMMEAN(StringBuilder oQueryBuilder, String avgAlias, String stddevAlias, String measure) throws Exception
  {
    // (measure - avg)/stddev
    oQueryBuilder.append("(");
    oQueryBuilder.append(measure);
    oQueryBuilder.append("-");
    appendDbAliasName(oQueryBuilder,avgAlias);
    oQueryBuilder.append(")");
    oQueryBuilder.append("/");
    appendDbAliasName(oQueryBuilder,stddevAlias);
  }

  private void constructVARIANCEFROMMEAN(StringBuilder oQueryBuilder, String avgAlias, String measure) throws Exception
  {
    // ((measure - avg)/avg)*100
    oQueryBuilder.append("(");
    oQueryBuilder.append("(");
    oQueryBuilder.append(measure);
    oQueryBuilder.append("-");
    appendDbAliasName(oQueryBuilder,avgAlias);
    oQueryBuilder.append(")");
    oQueryBuilder.append("/");
    appendDbAliasName(oQueryBuilder,avgAlias);
    oQueryBuilder.append(")");
    oQueryBuilder.append("*100");
  }

  private boolean isOutlierExpression(FunctionExpression expression) throws Exception {
    if(expression.getFunction() == CalculatedFieldFunction.STDDEVSFROMMEAN || 
            expression.getFunction() == CalculatedFieldFunction.VARIANCESFROMMEAN) {
      return true;
    }
    return false;
  }

  /**
   * Adds the outlier inline view as a second, comma-joined FROM item. It selects the average, and
   * for standard-deviation outliers the deviation, of each measure over the same source, filtered
   * by the non-outlier part of the modifier's filter.
   */
  protected void appendInlineViewForOutlier(Processor processor, StringBuilder oQueryBuilder) throws Exception {
    OutlierHelper helper = (OutlierHelper)processor.getPostProcessorByType(PostProcessorType.OUTLIER.name());
    if(helper != null ) {
      Modifier md = processor.getModifier();
      List<OutlierInfo> list = helper.getOutliers();
      oQueryBuilder.append(",");
      oQueryBuilder.append("(");
      oQueryBuilder.append("SELECT ");
      appendColumns(oQueryBuilder, list);
      oQueryBuilder.append(" FROM ");
      appendTableSource(oQueryBuilder, md, processor);
      // Also stores the filter text on the helper, and postProcessingForWhere later reuses it for
      // the main query.
      constructFilterExpressionForOutliers(helper, md);
      appendWhereClause(oQueryBuilder, helper);
      oQueryBuilder.append(") ");
      appendTableAlias(oQueryBuilder, InlineViewConstants.INLINEVIEW_OUTLIER_NAME);
    }
  }

  private void appendWhereClause(StringBuilder oQueryBuilder, OutlierHelper helper) {
    if(helper.getFilterExpression().trim().length() > 0) {
      oQueryBuilder.append(" WHERE ");
      oQueryBuilder.append(helper.getFilterExpression());
    }
  }

  /**
   * Reuses the logical object's inline view saved on the Processor, under its own alias. Otherwise
   * it uses the table name as appendFromClause does, without lookup joins.
   */
  private void appendTableSource(StringBuilder oQueryBuilder, Modifier md, Processor processor) throws Exception {
    if (processor.getInlineView() != null && processor.getInlineView().trim().length() > 0) {
      oQueryBuilder.append(" ( ");
      oQueryBuilder.append(processor.getInlineView());
      oQueryBuilder.append(" ) ");
      appendTableAlias(oQueryBuilder, InlineViewConstants.INLINEVIEW_LOGICALDO_OUTLIER_NAME);
    } else {
      if (getSubjectArea(md)!= null) {
        appendDbObjectName(oQueryBuilder, getSubjectArea(md));
        oQueryBuilder.append(".");
      }
      appendDbTableName(oQueryBuilder,getDatasetID(md));
    }
  }

  /**
   * Lists the average column of each outlier, plus the deviation column for standard-deviation
   * outliers, comma-separated.
   */
  private void appendColumns(StringBuilder oQueryBuilder, List<OutlierInfo> list) throws Exception {
    for (int i=0; i<list.size(); i++) {
      OutlierInfo current = list.get(i);
      appendExpression(oQueryBuilder, current.getAVGExpression());
      oQueryBuilder.append(" AS ");
      appendDbAliasName(oQueryBuilder,current.getAvgAlias());
      if (current.isIsStdDevFromMean()) {
        oQueryBuilder.append(",");
        appendExpression(oQueryBuilder, current.getSTDDEVExpression());
        oQueryBuilder.append(" AS ");
        appendDbAliasName(oQueryBuilder,current.getDeviationAlias());
      }

      if(i != list.size() -1)
        oQueryBuilder.append(",");
    }
  }

  /**
   * Builds the filter text with outlier comparisons taken out; those are stored on the helper as
   * separate conditions. A null filter gives empty text.
   */
  private void constructFilterExpressionForOutliers(OutlierHelper helper, Modifier md) throws Exception {
    StringBuilder tempBuilder = new StringBuilder();
    buildOutlierFilterExpression(tempBuilder, md, md.getFilterExpression(), helper, false);
    helper.setFilterExpression(tempBuilder.toString());
  }

  /**
   * Walks the filter tree. Comparisons on outlier fields go to helper expressions, and other
   * comparisons are written as WHERE text. isUnaryNot carries a NOT from an enclosing unary so
   * diverted conditions keep it.
   */
  public void buildOutlierFilterExpression(StringBuilder builder, Modifier modifier, FilterExpression oFilter, OutlierHelper helper, boolean isUnaryNot) throws Exception {
    if (oFilter instanceof ComparisonExpression)
    {
      ComparisonExpression oComparisonExpression = (ComparisonExpression) oFilter;
      appendOutlierComparisonExpression(builder, modifier, oComparisonExpression, helper, isUnaryNot);
    }
    else if (oFilter instanceof LogicalExpression) {
      LogicalExpression logicalExpression = (LogicalExpression) oFilter;
      appendOutlierLogicalExpression(builder, modifier, logicalExpression, helper, isUnaryNot);
    }
    else if (oFilter instanceof UnaryExpression) {

      UnaryExpression unaryExpression = (UnaryExpression) oFilter;
      appendOutlierUnaryExpression(builder, modifier, unaryExpression, helper);
    }
  }

  /**
   * The NOT is written only when its operand leaves some text. A NOT around outlier comparisons
   * alone is carried into those comparisons instead.
   */
  private void appendOutlierUnaryExpression(StringBuilder builder, Modifier modifier, UnaryExpression unaryExpression, OutlierHelper helper) throws Exception {
    StringBuilder unaryExpressionBuilder = new StringBuilder();
    buildOutlierFilterExpression(unaryExpressionBuilder, modifier, unaryExpression.getOperand(), helper, true);
    String expressionString = unaryExpressionBuilder.toString();

    if( expressionString.trim().length() > 0 ) {
      builder.append(unaryExpression.getOperator());
      builder.append("(");
      builder.append(expressionString);
      builder.append(")");
    }
  }

  /**
   * Combines only the sides that still have text: both non-empty gives (left OP right), and one
   * empty side leaves only the other, so removing outlier comparisons leaves no stray operator.
   */
  private void appendOutlierLogicalExpression(StringBuilder builder, Modifier modifier, LogicalExpression logicalExpression, OutlierHelper helper, boolean isUnaryNot) throws Exception {
    FilterExpression leftExpression = logicalExpression.getLeftExpression();
    FilterExpression rightExpression = logicalExpression.getRightExpression();
    StringBuilder leftExpressionBuilder = new StringBuilder();
    StringBuilder rightExpressionBuilder = new StringBuilder();

    buildOutlierFilterExpression(leftExpressionBuilder, modifier, leftExpression, helper, isUnaryNot);
    LogicalOperator logicalOperator = logicalExpression.getOperator();
    buildOutlierFilterExpression(rightExpressionBuilder, modifier,rightExpression, helper, isUnaryNot);

    int leftExpLength = leftExpressionBuilder.toString().trim().length();
    int rightExpLength = rightExpressionBuilder.toString().trim().length();
    if(leftExpLength > 0 && rightExpLength > 0)
      builder.append(" (");

    if(leftExpLength > 0 ) {
      builder.append(leftExpressionBuilder.toString());
    }

    if((leftExpLength > 0 || builder.toString().length() > 0 ) && rightExpLength > 0) {
      builder.append(logicalOperator.name());
      builder.append(" ");
    }

    if(rightExpLength > 0) {
      builder.append(rightExpressionBuilder.toString());
    }

    if(leftExpLength > 0 && rightExpLength > 0)
      builder.append(")");

  }

  /**
   * A FieldID column that names a registered outlier field becomes an outlier condition. Any other
   * comparison is expanded and written as an ordinary WHERE comparison.
   */
  private void appendOutlierComparisonExpression(StringBuilder builder, Modifier modifier, ComparisonExpression oComparisonExpression, OutlierHelper helper, boolean isUnaryNot) throws Exception {
    boolean isOutlierExpression = false;

    if(oComparisonExpression.getExpressionColumn() instanceof FieldID) {
      FieldID oFieldID = (FieldID) oComparisonExpression.getExpressionColumn();
      OutlierHelper.OutlierInfo info = helper.getOutlierInfo(oFieldID.getFieldName());
      isOutlierExpression = info != null;

      constructOutlierExpression(helper, oFieldID.getFieldName(), isOutlierExpression, oComparisonExpression, info, isUnaryNot, modifier);
    }

    if( !isOutlierExpression ) {
      if (modifier != null)
        expandCalculatedFieldExpression(modifier, oComparisonExpression);
      appendWhereClause(builder, oComparisonExpression, modifier);
    }
  }

  /**
   * Builds a condition on the OutlierInfo alias, e.g. NOT(alias > 2 ) under a NOT, and stores it
   * on the helper for postProcessing.
   */
  private void constructOutlierExpression(OutlierHelper helper, String fieldName, boolean isOutlierExpression, ComparisonExpression oComparisonExpression, OutlierInfo info, boolean isUnaryNot, Modifier modifier) throws Exception {
    if( isOutlierExpression) {
      StringBuilder builder = new StringBuilder();

      if(isUnaryNot) {
        builder.append(UnaryOperator.NOT);
        builder.append("(");
      }

      appendDbAliasName(builder, info.getAlias());
      builder.append(" ");
      appendComparisonExpressionOperatorAndValue(builder, oComparisonExpression, modifier);

      if(isUnaryNot)
        builder.append(")");
      
      helper.addExpression(new OutlierHelper.OutlierExpression(fieldName, builder.toString()));
    }
  }

}

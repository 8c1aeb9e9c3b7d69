/*
 * Turns a Modifier description of a continuous query into CQL text by filling a CQLStatement and
 * rendering it with toString. generateStatement drives the work. It copies the name and
 * projection, then either takes the opaque CQL as is or builds the filter, group, having, order,
 * sources, stream kind, primary keys and an optional WITH clause. Patterns and windows are built
 * after the sources because they are attached to Source objects by id. Subqueries recurse through
 * generateStatement. The filter merges the modifier's predicates with any filter on the logical
 * data object found through the config service.
 */
package oracle.beam.common.cql;

import java.util.ArrayList;
import java.util.List;

import oracle.beam.common.cql.modifier.Modifier;
import oracle.beam.common.cql.modifier.ModifierFactory;
import oracle.beam.common.cql.modifier.OrderByAttrT;
import oracle.beam.common.cql.modifier.PatternT;
import oracle.beam.common.cql.modifier.ProjectT;
import oracle.beam.common.cql.modifier.SourceT;
import oracle.beam.common.cql.modifier.WindowT;
import oracle.beam.common.exceptions.BeamRuntimeException;
import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.common.modifier.IModifier;
import oracle.beam.common.modifier.WithQuery;
import oracle.beam.commonquery.CommonQueryService;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.QueryModelBuilder;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;
import oracle.beam.service.BeamServiceLocator;

public class QueryBuilder {
    public QueryBuilder() {
        super();
    }

    /**
     * Renders with no extra filter expression, though a filter from the dataset's logical data
     * object may still be added in generateStatement.
     */
    public String generateCQL(Modifier oModifier){
        return generateStatement(oModifier,null).toString();
    }

    /**
     * Parses the string into a Modifier first, and any exception from ModifierFactory reaches the
     * caller unchanged.
     */
    public String generateCQL(String strModifier)
      throws Exception {
      Modifier oModifier = ModifierFactory.createModifier(strModifier);
      return generateCQL(oModifier);
    }

    public String generateCQL(Modifier oModifier, FilterExpression oFilterExpression) {
        return generateStatement(oModifier,oFilterExpression).toString();
    }

    /**
     * The result is built from only the given modifier and filter, so each nested subquery gets
     * its own fresh statement.
     */
    private CQLStatement generateStatement(Modifier oModifier, FilterExpression oFilterExpression) {
        CQLStatement oStmt = new CQLStatement();

        oStmt.setName(oModifier.getName());
        oStmt.setProject(parseProjectList(oModifier));
        // With opaque CQL only the name and projection are set, and all of the clause building
        // below is skipped.
        if (oModifier.getOpaqueCql() != null) {
            oStmt.setOpaqueCql(oModifier.getOpaqueCql());
        } else {
            // Get filter from LDO definition and join it with passed-in oFilterExpression
            oFilterExpression = addLogicalDataObjectFilter(oModifier, oFilterExpression);
            // The filter is built after the logical data object filter is merged in, so the
            // rendered predicate covers both.
            oStmt.setFilter(parseFilter(oModifier, oFilterExpression));
            oStmt.setGroup(parseGroupBy(oModifier));
            oStmt.setHaving(parseHaving(oModifier));
            oStmt.setOrder(parseOrderBy(oModifier));
            
            // Sources must exist before the pattern and window steps, which find their target
            // Source by id in this list.
            List<Source> sources = parseSources(oModifier);
            oStmt.setSources(sources);
            
            parsePatternMatch(oModifier, sources); //attach pattern to the source
            parseWindow(oModifier, sources); // attach window to Source
            
            // The flags are Boolean and may be null, and null counts as false. Only one stream
            // kind is set, checked in the order istream, rstream, dstream, so if istream and
            // dstream are both true the result is istream.
            if(oModifier.isIStream() != null && oModifier.isIStream()){
              oStmt.setIstream(true);
            }else if(oModifier.isRStream() != null && oModifier.isRStream()){
              oStmt.setRstream(true);
            }else if (oModifier.isDStream() != null && oModifier.isDStream()){
              oStmt.setDstream(true);
            }
            // An absent primary key gives an empty list, not null.
            oStmt.setPrimaryKeys(parsePrimaryKey(oModifier));

            
            WithQuery oWithQuery = oModifier.getWithQuery();
            if (oWithQuery != null) {
              IModifier oModifier2Use = oWithQuery.getModifier();
              String strSQL = getSQLForWithQuery(oModifier2Use);
              
              // For subject area SA, query Q and SQL text S this builds ` with SA.Q as "S"`. With
              // refresh on R every 5 and start immediate it goes on to ` refresh on "R" every 5
              // start immediate `.
              if (strSQL != null) {
                StringBuilder oSQL = new StringBuilder();
                oSQL.append(" with ");
                
                oSQL.append(oWithQuery.getSubjectArea());
                oSQL.append(".");
                oSQL.append(oWithQuery.getQueryName());

                oSQL.append(" as ");
  
                oSQL.append("\"");
                oSQL.append(strSQL);
                oSQL.append("\"");
                
                // The every value and the start-immediate flag are only written when a refresh-on
                // value is present.
                if (oWithQuery.getRefreshOn() != null) {
                  oSQL.append(" refresh on ").append("\"");
                  oSQL.append(oWithQuery.getRefreshOn()).append("\"");

                  oSQL.append(" every ");
                  oSQL.append(oWithQuery.getRefreshEvery());
                  
                  if (oWithQuery.getStartImmediate()) {
                    oSQL.append(" start immediate ");
                  }
                }
                
                oStmt.setWithSQL(oSQL.toString());
              }
            }
        }
        
        return oStmt;
    }
    
    /**
     * Builds a query model from the modifier through the common query service and returns its SQL.
     */
    private String getSQLForWithQuery(IModifier in_oModifier) {
      try {
        CommonQueryService oQueryService = (CommonQueryService)BeamServiceLocator.getInstance().getService("commonQueryService");
        QueryModelBuilder oBuilder = oQueryService.getQueryModelBuilder();
        QueryModel oModel = oBuilder.createModelFromModifier(in_oModifier);
        oracle.beam.commonquery.QueryBuilder oQueryBuilder = oQueryService.getQueryBuilder();
        
        return oQueryBuilder.getSQL(oModel, new boolean[0]);
      }
      catch (Exception oException) {
        // Any failure, including a failed service lookup, is rethrown unchecked as a
        // BeamRuntimeException with the key CommonQueryException.
        throw new BeamRuntimeException(oException, "CommonQueryException");
      }
    }

    /**
     * Returns null when there is no project or no record fields, so the distinct flag is lost in
     * the second case.
     */
    private Project parseProjectList(Modifier oModifier){
        Project oProject = new Project();
        if(oModifier.getProject() == null)
            return null;
        oProject.setDistinct(oModifier.getProject().isDistinct());
        if(oModifier.getProject().getRecordFields() == null)
          return null;
        oProject.setProjectList(oModifier.getProject().getRecordFields().getRecordField());

        return oProject;
    }
    
    /**
     * Returns null rather than an empty list when the modifier has no sources.
     */
    private List<Source> parseSources(Modifier oModifier) {
        ArrayList<Source> alSources = new ArrayList<Source>();
        List<SourceT> conf_sources = oModifier.getSource();
        if(conf_sources == null) return null;
        // Each entry becomes either a named data object source or a subquery source built by a
        // recursive generateStatement call with no outer filter. An entry with neither is skipped.
        for (SourceT src : conf_sources){
          
             if(src.getDataObject() != null){  
                   //create Datasource info  
                   String doname = null;
                   // A null or empty subject area leaves the name bare: data object Orders under
                   // subject area Sales gives Sales.Orders, and with no subject area it stays
                   // Orders.
                   if(oModifier.getSubjectArea() == null || oModifier.getSubjectArea().length() == 0)
                      doname = src.getDataObject();
                   else
                     doname = oModifier.getSubjectArea()+"."+src.getDataObject();
                     
                   Source dosource = new Source(src.getId(), doname, src.getAlias());
                   alSources.add(dosource);
             
             }else if(src.getSubquery() != null){
                //create subquery info
                Source subquery = new Source(src.getId(), generateStatement(src.getSubquery(), null), src.getAlias());
                alSources.add(subquery);
             }
        }
        return alSources;
    }

    /**
     * Join in the filter defined in a LogicalDataObject with passed-in oFilterExpression
     */
    private FilterExpression addLogicalDataObjectFilter(Modifier oModifier, FilterExpression oFilterExpression) {
        // Looks up the data object named by the modifier's dataset id. When it is a logical data
        // object with at least one filter entry or branch, its expression is merged with the given
        // one.
        ConfigSession oConfigSession = (ConfigSession)BeamServiceLocator.getInstance().getService("composerAPIService");
        try {
          BeamDataObject oBeamDataObject = oConfigSession.findDataObjectByName(oModifier.getDatasetID());
          
          if (oBeamDataObject instanceof LogicalDataObject) {
            LogicalDataObject oLogicalDataObject = (LogicalDataObject)oBeamDataObject;
            
            oracle.beam.config.model.query.Filter oFilter = oLogicalDataObject.getFilter();
            if (oFilter != null && ((oFilter.getEntries() != null && oFilter.getEntries().size() > 0) ||
                (oFilter.getBranches() != null && oFilter.getBranches().size() > 0)))
            {
              FilterExpression oLDOFilterExpression = oFilter.getExpression();

              if (oFilterExpression != null) {
                // When both filters exist, the result is their intersection, so a row must match
                // both.
                return oFilterExpression.intersect(oLDOFilterExpression);
              }
              else {
                return oLDOFilterExpression;
              }
            }
          }
        }
        catch (Exception oException) {
          // Do nothing
        }
        
        
        return oFilterExpression;
      }

    /**
     * Puts the modifier's own predicates first and then the rendered filter expression as one more
     * predicate. Returns null when the list ends up empty.
     */
    private Filter parseFilter(Modifier oModifier, FilterExpression oFilterExpression){
        Filter oFilter = new Filter();
        List<String> predicateList = new ArrayList<String>();        
        if(oModifier.getFilter() != null)
          predicateList.addAll(oModifier.getFilter().getPredicates().getPredicate());
        
        String strFilter = getFilterExpressionAsString(oFilterExpression);
        
        if (strFilter != null) {
          predicateList.add(strFilter);
        }            
        oFilter.setPredicates(predicateList);
       
        if (oFilter.getPredicates().size()> 0)
            return oFilter;

        return null;
    }
    
    private List<String> parsePrimaryKey(Modifier oModifier){
        List<String> primaryList = new ArrayList<String>();        
        // Returns the key list itself from the modifier rather than a copy.
        if((oModifier.getPrimaryKey() == null) || (oModifier.getPrimaryKey().getPrimaryKeyList() == null))
            return primaryList;

        primaryList = oModifier.getPrimaryKey().getPrimaryKeyList().getKey();
        return primaryList;
    }

    /**
     * Copies each pattern's optional parts only when they are non-null, so unset values keep the
     * defaults of Pattern.
     */
    private void parsePatternMatch(Modifier oModifier, List<Source> sources){
        List<PatternT> patterns = oModifier.getPattern();
        if(patterns == null) return;
        
        for (PatternT pt : patterns){
            Pattern p = new Pattern();
            if(pt.isPatternSkip() != null)
                p.setAllMatches(pt.isPatternSkip());
            
            if(pt.getDefineList() != null)
                p.setDefineList(pt.getDefineList().getDefineAttr());
            
            if(pt.getDuration() != null)
                p.setDuration(pt.getDuration());
         
            if(pt.getMeasureList() != null)
                p.setMeasureList(pt.getMeasureList().getMeasureAttr());
 
            if(pt.getPartitionByList() != null)
                p.setPartitionByList(pt.getPartitionByList().getPartitionAttr());
            
            p.setPatternExpr(pt.getPatternExpr());
            p.setSubsetExpr(pt.getSubsetExpr());
            p.setAlias(pt.getAlias());
            
            if(pt.isIncludeTimerEvents() != null)
                p.setIncludeTimerEvents(pt.isIncludeTimerEvents());
            
            // The pattern goes to the first source whose id equals its source reference. If none
            // matches, the pattern is dropped, and a later pattern for the same source replaces an
            // earlier one.
            String sourceid = pt.getSource();
            //attach pattern info to the Source
            for(Source s : sources){
              if(s.getId().equals(sourceid)){
                 s.setPattern(p); 
                 break;
              }
            }
        }     
    }
    
    /**
     * A having clause that is null or only whitespace gives null, and otherwise it is stored
     * trimmed, so "  sum(x) > 1 " becomes "sum(x) > 1".
     */
    private Having parseHaving(Modifier oModifier){
        String strHaving = null;
        Having oHaving = null;
        
        if(oModifier.getProject() == null)
          return null;
          
        strHaving = oModifier.getProject().getHavingClause();
        if (strHaving != null && strHaving.trim().length() > 0) {
            oHaving = new Having();
            oHaving.setHavingExpr(strHaving.trim());
        }
        
        return oHaving;
    }
    
    /**
     * Returns null unless the project has a group list with at least one group-by entry.
     */
    private Group parseGroupBy(Modifier oModifier){
        Group oGroup = null;
        List<String> groupList = null;
        
        if(oModifier.getProject() == null)
            return null;

        ProjectT.GroupList projectGroupList = oModifier.getProject().getGroupList();
        if(projectGroupList == null)
           return null;
        
        groupList = oModifier.getProject().getGroupList().getGroupBy();

        if (groupList != null && groupList.size() > 0) {
            oGroup = new Group();
            oGroup.setGroupList(groupList);
            
        }
        return oGroup;
    }

    /**
     * Returns null unless there is at least one order-by attribute. Both the attribute list and
     * the whole order-by list object are kept on the Order.
     */
    private Order parseOrderBy(Modifier oModifier){
        Order oOrder = null;
        List<OrderByAttrT> orderList = null;

        if(oModifier.getProject() == null)
            return null;
      
        ProjectT.OrderByList projectOrderByList = oModifier.getProject().getOrderByList();
        if(projectOrderByList == null)
          return null;
        
        orderList = oModifier.getProject().getOrderByList().getOrderByAttr();

        if (orderList != null && orderList.size() > 0) {
            oOrder = new Order();
            oOrder.setOrderList(orderList);
            oOrder.setOrderByList(projectOrderByList);
        }
        return oOrder;
    }

    /**
     * Each window config makes a new Window. The range values are copied only when range params
     * exist, and otherwise only the type and partitioning are set.
     */
    private void parseWindow(Modifier oModifier, List<Source> sources){
        //set the attribute values
          Window w = null;
          List<WindowT> windowConfig = oModifier.getWindow();
          if(windowConfig == null)
            return;

          for (WindowT config: windowConfig) {
            w = new Window();
            w.setType(config.getType());
            w.setPartitionBy(config.getPartitionBy());
            if(config.getRangeParams() != null) {
              w.setRows(config.getRangeParams().getRows());
              w.setSlideUnit(config.getRangeParams().getSlideunit());
              w.setSlideValue(config.getRangeParams().getSlidevalue());
              w.setTimeField(config.getRangeParams().getTimefield());
              w.setTimeUnit(config.getRangeParams().getTimeunit());
              w.setTimeValue(config.getRangeParams().getTimevalue());
              w.setStartTime(config.getRangeParams().getStarttime());
              w.setEndTime(config.getRangeParams().getEndtime());
            }
            
            // As with patterns, the window goes to the first source with a matching id, and it is
            // dropped when no id matches.
            String sourceid = config.getSource();
            //attach window info to the Source
            for(Source s : sources){
               if(s.getId().equals(sourceid)){
                  s.setWindow(w); 
                  break;
               }
               
            }

          }
    }
    
    /*
     * Renders a FilterExpression as a CQL where clause string.
     */
    private String getFilterExpressionAsString(FilterExpression oFilterExpression) {
      // A null expression gives null, so parseFilter adds no predicate for it.
      if (oFilterExpression != null) {
        StringBuilder oWhereClause = new StringBuilder();
        oracle.beam.common.dse.QueryBuilder oQueryBuilder = new oracle.beam.common.dse.sqltocql.QueryBuilder();

        try {
          // The where clause is written into the builder by the SQL-to-CQL query builder, and any
          // error it raises is rethrown as a BeamRuntimeException.
          oQueryBuilder.appendWhereClause(oWhereClause, oFilterExpression, null);
        }
        catch (Exception oException) {
          throw new BeamRuntimeException(oException, "CommonQueryException");
        }
        
        return oWhereClause.toString();
      }
      
      return null;
    }
}

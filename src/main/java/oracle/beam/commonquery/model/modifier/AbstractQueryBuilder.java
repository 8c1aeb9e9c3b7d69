/*
 * Turns query models into SQL, CQL and scheduled-query text for a backend that a subclass supplies
 * through getPhysicalQueryBuilder. Every modifier-based path first checks the caller's access to
 * the data object and merges the security filters into the modifier's filter. Only then does it
 * build the query text. getCQL is the main router: it either emits continuous CQL with a window
 * clause or, when the requested time range is too long or a function cannot be expressed in CQL,
 * falls back to a periodically refreshed scheduled query through getScheduledCQL. The CQL
 * parameters stored on the QueryModel ("cql.windowtype", "cql.queryId", "cql.semantics" and the
 * rest) are state shared across these steps: some methods read them, and the active-now and
 * schedule setup methods write them back or mutate the modifier. The call order inside getCQL
 * therefore matters.
 */
package oracle.beam.commonquery.model.modifier;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.beam.BeamProperties;
import oracle.beam.common.dse.ExternalSecurityHelper;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.BeamRuntimeException;
import oracle.beam.common.exceptions.DataObjectNotFoundException;
import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.ComparisonExpression;
import oracle.beam.common.expressions.ComparisonOperator;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FieldID;
import oracle.beam.common.expressions.FilterExpression;
import oracle.beam.common.expressions.FunctionExpression;
import oracle.beam.common.expressions.LogicalExpression;
import oracle.beam.common.expressions.LogicalOperator;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.common.expressions.Operator;
import oracle.beam.common.modifier.AbsoluteActiveNowSettings;
import oracle.beam.common.modifier.ActiveNowSettings;
import oracle.beam.common.modifier.CalculatedRecordFieldInfo;
import oracle.beam.common.modifier.IModifier;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.common.modifier.Period;
import oracle.beam.common.modifier.PeriodicActiveNowSettings;
import oracle.beam.common.modifier.QueryType;
import oracle.beam.common.modifier.RPDCalculatedRecordFieldInfo;
import oracle.beam.common.modifier.RecordFieldInfo;
import oracle.beam.common.modifier.ScheduledQuery;
import oracle.beam.common.resources.bundles.Exceptions;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.DerivedDataObject;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;
import oracle.beam.config.model.dataobject.PhysicalDataObject;
import oracle.beam.config.model.query.Filter;
import oracle.beam.config.model.security.Action;
import oracle.beam.security.BEAMAccessViolationException;
import oracle.beam.security.BEAMResourceType;
import oracle.beam.security.SecurityController;
import oracle.beam.security.SecurityFactory;
import oracle.beam.service.BeamServiceLocator;

public abstract class AbstractQueryBuilder implements QueryBuilder {

    /**
     * One logger for the class. All logging goes through getLogger so that a subclass can redirect
     * it.
     */
    private static Logger s_oLogger = Logger.getLogger(AbstractQueryBuilder.class.getName());
    
    /**
     * Lowercase plural unit names. getDateAddFilterExpression compares against them
     * case-sensitively, so callers lowercase units taken from model parameters before passing them
     * in. isCQLQuery matches the same spellings ignoring case.
     */
    private static final String YEAR = "years";
    private static final String QUARTER = "quarters";
    private static final String MONTH = "months";
    private static final String WEEK = "weeks";
    private static final String DAY = "days";
    private static final String HOUR = "hours";
    private static final String MINUTE = "minutes";
    private static final String SECOND = "seconds";
    
    
    /**
     * The backend-specific builder used for plain SQL, DELETE targets, WHERE-clause rendering and
     * the inner SELECT of scheduled queries. The CQL paths build their own sqltocql or cql
     * builders instead.
     */
    protected abstract oracle.beam.common.dse.QueryBuilder getPhysicalQueryBuilder();
    
    /**
     * Protected so that subclasses can substitute their own logger. The CQL paths here log
     * fallbacks and generated text through it.
     */
    protected Logger getLogger() {
        return s_oLogger;
    }

    /**
     * The view, synonym, index and dataset-ID operations of QueryBuilder all throw a
     * MethodNotImplemented BeamException at this level. A concrete subclass must override any of
     * them it needs to support.
     */
    public String constructCreateViewStatement(LogicalDataObject in_oLogicalDataObject, 
                                               String in_strViewName) throws Exception {
        throw new BeamException("MethodNotImplemented", "QueryBuilder.constructCreateViewStatement");
    }

    public String constructCreateViewStatement(ExternalDataObject in_oExternalDataObject, 
                                               String in_strViewName) throws Exception {
        throw new BeamException("MethodNotImplemented", "QueryBuilder.constructCreateViewStatement");
    }

    public String constructDropViewStatement(String in_strViewName) throws Exception {
        throw new BeamException("MethodNotImplemented", "QueryBuilder.constructDropViewStatement");
    }

    public String constructCreateSynonymStatement(BeamDataObject in_oDataObject,
                                                  String in_strViewName) throws Exception {
        throw new BeamException("MethodNotImplemented", "QueryBuilder.constructCreateSynonymStatement");
    }

    public String constructDropSynonymStatement(String in_strSynonymName) throws Exception {
        throw new BeamException("MethodNotImplemented", "QueryBuilder.constructDropSynonymStatement");
    }

    public String constructCreateIndexStatement(BeamDataObject in_oDataObject, List<BeamDataObject.IColumn> in_oIndexColumns,
                                                String in_strIndexName) throws Exception {
        throw new BeamException("MethodNotImplemented", "QueryBuilder.constructCreateIndexStatement");
    }

    public String constructDropIndexStatement(String in_strIndexName) throws Exception {
        throw new BeamException("MethodNotImplemented", "QueryBuilder.constructDropIndexStatement");
    }
    
    /*
    * @see oracle.beam.commonquery.QueryBuilder#getDatasetID(java.lang.String)
    */
   public String getDatasetID(String in_strEntityName) throws Exception {
       throw new BeamException("MethodNotImplemented", "QueryBuilder.getDatasetID");
   }
    
    /**
     * The select, insert and delete statements for external data objects are delegated unchanged
     * to the subclass's physical query builder.
     */
    public String constructSelectStatement(ExternalDataObject in_oExternalDataObject) throws Exception {
        return getPhysicalQueryBuilder().constructSelectStatement(in_oExternalDataObject); 
    }
    
    public String constructInsertStatement(ExternalDataObject in_oExternalDataObject) throws Exception {
        return getPhysicalQueryBuilder().constructInsertStatement(in_oExternalDataObject); 
    }
    
    public String constructDeleteStatement(ExternalDataObject in_oExternalDataObject) throws Exception {
        return getPhysicalQueryBuilder().constructDeleteStatement(in_oExternalDataObject); 
    }
    /**
     * Renders only the body of a WHERE clause, with no keyword, into a fresh buffer. A null filter
     * yields null rather than an empty string. When bIsCQL is true, a new sqltocql builder
     * replaces the physical one, so functions get their CQL spelling. getDeleteSQL uses the result
     * and adds " WHERE " only when it is non-empty.
     */
    public String getFilterExpressionAsString(FilterExpression oFilterExpression,
                                               Modifier oModifier,
                                               boolean bIsCQL) throws Exception {
        if(oFilterExpression == null) {
            return null;
        }
        
        oracle.beam.common.dse.QueryBuilder oQueryBuilder = null;
        
        if(bIsCQL) {
            oQueryBuilder = new oracle.beam.common.dse.sqltocql.QueryBuilder();
        }
        else {
            oQueryBuilder = getPhysicalQueryBuilder();
        }
    
        StringBuilder oWhereClause = new StringBuilder();
        oQueryBuilder.appendWhereClause(oWhereClause, oFilterExpression, oModifier);
        return oWhereClause.toString();
    }

    /**
     * Renders the calculated field's expression with the logical builder. A null field gives null.
     * The RPD variant below produces the same kind of text from an RPD field.
     */
    public String getBIExpressionFromBAMCalculatedField(CalculatedRecordFieldInfo oCalculatedField) throws Exception {
        if(oCalculatedField == null) {
            return null;
        }
        
        oracle.beam.common.dse.QueryBuilder oQueryBuilder = new oracle.beam.common.dse.logical.QueryBuilder();
        StringBuilder oExpressionBuilder = new StringBuilder();
        oQueryBuilder.appendExpression(oExpressionBuilder, oCalculatedField.getExpression());

        return oExpressionBuilder.toString();
    }
    
    public String getRPDExpressionFromBAMCalculatedField(RPDCalculatedRecordFieldInfo oCalculatedField) throws Exception {
        if(oCalculatedField == null) {
            return null;
        }
        
        oracle.beam.common.dse.QueryBuilder oQueryBuilder = new oracle.beam.common.dse.logical.QueryBuilder();
        StringBuilder oExpressionBuilder = new StringBuilder();
        oQueryBuilder.appendExpression(oExpressionBuilder, oCalculatedField.getExpression());

        return oExpressionBuilder.toString();
    }
    
    /**
     * Same as the logical rendering, but through the sqltocql builder, so the expression text uses
     * the CQL dialect.
     */
    public String getCQLExpressionFromBAMCalculatedField(CalculatedRecordFieldInfo oCalculatedField) throws Exception {
        if(oCalculatedField == null) {
            return null;
        }
        
        oracle.beam.common.dse.QueryBuilder oQueryBuilder = new oracle.beam.common.dse.sqltocql.QueryBuilder();
        StringBuilder oExpressionBuilder = new StringBuilder();
        oQueryBuilder.appendExpression(oExpressionBuilder, oCalculatedField.getExpression());

        return oExpressionBuilder.toString();
    }    
    
    /* (non-Javadoc)
     * @see oracle.beam.commonquery.QueryBuilder#getDeleteSQL(oracle.beam.commonquery.QueryModel)
     */
    public String getDeleteSQL(QueryModel model) throws BeamException {
        // Builds "DELETE FROM <dataset> [WHERE <cond>]". The DELETE access check runs first and
        // throws if any involved data object is denied. The modifier's filter is then replaced
        // with the security-merged one, so the condition always includes the security filters.
        // This mutates the caller's modifier.
        QueryModelImpl q = (QueryModelImpl)model;
        IModifier qm = q.getModifier();
        StringBuilder builder = new StringBuilder();

        try {
            this.isDataObjectDataAccessAllowed(qm, Action.DELETE);
            FilterExpression oFilterExpression = this.getFilterExpression(qm);
            qm.setFilterExpression(oFilterExpression);

            builder.append("DELETE FROM ");
            Modifier md = (Modifier)qm;
            
            oracle.beam.common.dse.QueryBuilder oQueryBuilder = this.getPhysicalQueryBuilder();
            // The table name comes from the physical builder's dataset ID for the modifier, not
            // from the modifier's raw dataset ID.
            String dataObjectName = oQueryBuilder.getDatasetID(md);
            builder.append(dataObjectName);

            String strCondition = this.getFilterExpressionAsString(qm.getFilterExpression(), md,false);
     
            if(null != strCondition && !strCondition.isEmpty()) {
                builder.append(" WHERE ");
                builder.append(strCondition);
            }

        } catch (BeamException e) {
            // BeamException and BeamRuntimeException pass through untouched. Any other failure is
            // wrapped as a CommonQueryException, so callers only ever see Beam exception types.
            throw e;
        } catch (BeamRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new BeamException(e, "CommonQueryException");
        }
        return builder.toString();
    }

    /**
     * The optional boolean has two roles. Its presence means the caller (getCQL or
     * getScheduledCQL) has already handled active-now, and its value selects the CQL-dialect
     * builder. With no argument, the active-now settings are applied here as a tactical date
     * filter, and the physical builder is used.
     */
    public String getSQL(QueryModel model, boolean... bOptionalArgs) throws BeamException {
        QueryModelImpl q = (QueryModelImpl)model;
        
        // A model holding a raw query string is returned verbatim, with no access check or
        // security filters. A string flagged as CQL has no SQL form: the assertion fires when
        // assertions are on, and null is returned otherwise.
        if (q.isString()) {
            String qstr = q.getString();
            if (q.isCql()) {
                assert (false);
                return null;
            }
            return qstr;
        }
        
        IModifier qm = q.getModifier();
        // A model whose modifier is a CQL modifier also has no SQL form here. It gets the same
        // assert-then-null treatment.
        if (q.isCql()) {
            assert (false);
            return null;
        }
        
        
        // Opaque modifiers skip both the SELECT access check and the security filter merge.
        // Non-opaque ones have their filter replaced in place with the merged filter before any
        // query text is built.
        if (!qm.isOpaque()) {
            try {
                this.isDataObjectDataAccessAllowed(qm);
                FilterExpression oFilterExpression = this.getFilterExpression(qm);
                qm.setFilterExpression(oFilterExpression);
            } catch (BeamException e) {
                throw e;
            } catch (BeamRuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new BeamException(e, "CommonQueryException");
            }
        }
        
        Modifier sqlm = (Modifier)qm;
        String lsql = null;
        // Tactical mode (true) always adds the "column within the last N units" filter to the
        // modifier, instead of setting CQL window parameters.
        if (bOptionalArgs.length == 0 && sqlm.getActiveNowSettings() != null) {
            this.setActiveNowAttributes(model, sqlm.getActiveNowSettings(), true);
        }
        
        oracle.beam.common.dse.QueryBuilder queryBuilder = null;
        
        if(bOptionalArgs.length > 0 && bOptionalArgs[0]) {
            queryBuilder = new oracle.beam.common.dse.sqltocql.QueryBuilder();
        }
        else {
            queryBuilder = this.getPhysicalQueryBuilder();
        }
        
        try {
            // FLAT queries use the single-argument form. Any other query type passes the
            // group-info count minus one, together with the fixed arguments true and 1.
            if (sqlm.getQueryType() == QueryType.FLAT) {
                lsql = queryBuilder.constructSelectQuery(sqlm);
            }
            else {
                lsql = queryBuilder.constructSelectQuery(sqlm, sqlm.getGroupInfo().size() - 1, true, 1);
            }
            
            return lsql;
        } catch (BeamException e) {
            throw e;
        } catch (BeamRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new BeamException(e, "CommonQueryException");
        }
    }

    /**
     * Routing order. A string model is either converted from SQL or wrapped as given. A TREEMAP or
     * opaque SQL modifier becomes a scheduled query. A SQL modifier is converted to windowed CQL.
     * A CQL modifier is generated directly.
     */
    public String getCQL(QueryModel model) throws BeamException {
        QueryModelImpl q = (QueryModelImpl)model;
        if (q.isString()) {
            String qstr = q.getString();
            if (!q.isCql()) {
                // A SQL string goes through the same window, ORDER BY stripping, slide,
                // primary-key and DDL steps as generated SQL. A CQL string only gets the CREATE
                // QUERY and destination wrapper.
                return getCQLFromSQL(q, qstr);
            }
            return getCreateCqlDDL(qstr, model);
        }
        
        IModifier qm = q.getModifier();
        QueryType querytype = qm.getQueryType();
        // TREEMAP queries and opaque SQL modifiers cannot be expressed as continuous CQL here, so
        // they are always served by a scheduled query that re-runs SQL.
        if ((QueryType.TREEMAP == querytype) || (qm.isOpaque() && !q.isCql())) {
            if (QueryType.TREEMAP == querytype) {
                getLogger().log(Level.INFO, "TreeMap attribute is not supported in cql .. constructing schedule query.", "getCQL");
            }
            String scheduleQuery = getScheduledCQL(model);
            getLogger().log(Level.INFO, "Returning schedule Query:" + scheduleQuery, "getCQL");
            return scheduleQuery;
        }
        else if (!q.isCql()) {
            String sql;
            Modifier sqlm = (Modifier)qm;
            // Active-now settings are turned into window parameters only when the caller has not
            // already chosen a window type. Explicit "cql.windowtype" values therefore win over
            // the modifier's settings.
            if (model.getParameter("cql.windowtype") == null && sqlm.getActiveNowSettings() != null) {
                this.setActiveNowAttributes(model, sqlm.getActiveNowSettings(), false);
            }
            String type = (String)model.getParameter("cql.windowtype");
            if (type != null) {
                // A range-time window on a named field is re-checked against the configured CQL
                // range limit, using the parameters now on the model. Example: a caller-supplied
                // 2-hour range with the default 1-hour limit fails isCQLQuery, so a scheduled
                // query is attached instead of a window.
                if (type.equals("range-time")) {                
                    String timeField = (String)model.getParameter("cql.windowrangetimefield");
                    if (timeField != null) {
                        this.setActiveNowAttributes(model);
                    }
                }
            }
            // A scheduled query may have been attached by setActiveNowAttributes just above. In
            // that case the inner SQL is built with the physical builder and wrapped as CREATE
            // SCHEDULED QUERY, and no window is added later.
            if (sqlm.getScheduledQuery() != null) {
                boolean[] bIsCQL = new boolean[]{false};
                sql = this.getSQL(model,bIsCQL);
                sql = this.constructScheduledQuery(sqlm, sql,model);
                          
            } else {
            
            try{        
                // The CQL-dialect builder is tried first. The single-element array also tells
                // getSQL to skip its own tactical active-now handling.
                boolean[] bIsCQL = new boolean[]{true};
                sql = this.getSQL(model,bIsCQL);
                
            }catch(BeamException oBeamException){
                // Only the FunctionNotSupportedInCQL error code triggers the scheduled-query
                // fallback. Every other BeamException is rethrown unchanged.
                Integer oErrorCode = Exceptions.getErrorCode("FunctionNotSupportedInCQL");
                if(oBeamException.getErrorCode() != oErrorCode.intValue()){
                   throw oBeamException;
                }else{
                   getLogger().log(Level.WARNING, "CQL Query construction  is failed due to non supported CF's. Fall back to create scheduled query.",
                                    "getCQL" );
                   String scheduleQuery = getScheduledCQL(model);
                   getLogger().log(Level.INFO, "Returning schedule Query:" + scheduleQuery, "getCQL");
                   return scheduleQuery;
                }
            }
             
            }
            return getCQLFromSQL(q, sql);
        }
        else{
            // CQL modifier branch. The merged security filter is passed to generateCQL rather than
            // stored on the modifier, so the modifier's own filter stays untouched. For an opaque
            // modifier it stays null.
            FilterExpression oFilterExpression = null;
        
            if (!qm.isOpaque()) {
                try {
                    this.isDataObjectDataAccessAllowed(qm);
                    oFilterExpression = this.getFilterExpression(qm);
                } catch (BeamException e) {
                    throw e;
                } catch (BeamRuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new BeamException(e, "CommonQueryException");
                }
            }
        
            // CQL modifier: generate the CQL directly from it
            oracle.beam.common.cql.modifier.Modifier cqlm = (oracle.beam.common.cql.modifier.Modifier)qm;
            oracle.beam.common.cql.QueryBuilder queryBuilder = new oracle.beam.common.cql.QueryBuilder();
            String strCql = queryBuilder.generateCQL(cqlm, oFilterExpression);
        
            return getCreateCqlDDL(strCql, model);
        }
    }
        
    @Override
    public String getScheduledCQL(QueryModel model) throws BeamException {
        QueryModelImpl q = (QueryModelImpl)model;
        IModifier qm = q.getModifier();
        if(q.isCql()) {
            getLogger().log(Level.WARNING, "Schedule QUERY construction failed : Invalid modifier to construct Schedule QUERY");
            throw new BeamException("CommonQueryException","QueryBuilder.getScheduledCQL");
        } 
            // The order matters. The query-start-time filter is dropped first, then the schedule
            // and date-range filter are set on the modifier, and only then is the SQL generated,
            // so the SQL reflects both changes.
            this.removeGetQueryStartTimeFilter(qm);         
            Modifier sqlm = (Modifier)qm;        
            this.setScheduleQueryAttributes(model);            
            boolean[] bIsCQL = new boolean[]{false};
            // Passing a flag with the value false selects the physical builder and suppresses
            // getSQL's tactical active-now filter. The schedule attributes above already added the
            // date-range filter.
            String sql = this.getSQL(model,bIsCQL);
            sql = this.constructScheduledQuery(sqlm, sql, model);
            // Clearing the semantics parameter keeps getCreateCqlDDL from appending a semantic
            // option to the scheduled query's destination.
            q.setParameter("cql.semantics", null);
            return getCreateCqlDDL(sql, model);
    }
     
    /**
     * Only a top-level LogicalExpression is examined. If any field-argument key of its right
     * operand contains "getQueryStartTime", the whole filter is replaced by its left operand,
     * dropping the right side together with the logical operator.
     */
    private void removeGetQueryStartTimeFilter(IModifier modifier) { 
        FilterExpression filterExpr = modifier.getFilterExpression();
        if (null != filterExpr && filterExpr instanceof LogicalExpression) {
            LogicalExpression expr = (LogicalExpression)filterExpr;
            FilterExpression rightExpr = expr.getRightExpression();
            Map<String, FieldID> fields = rightExpr.getFieldArguments();
            for (String key : fields.keySet()) {
                if (key.contains("getQueryStartTime")) {
                    FilterExpression leftExpr = expr.getLeftExpression();
                    modifier.setFilterExpression(leftExpr);
                }
            }
        }
    }
    
    /**
     * Attaches a ScheduledQuery to the modifier. Its refresh interval comes from the CQL slide
     * parameters and is never shorter than 30 seconds. The refresh-on time is the current time,
     * formatted in the US locale. When a range-time field is set, a date-range filter is also
     * intersected into the modifier's filter.
     */
    private void setScheduleQueryAttributes(QueryModel oQueryModel) {
        final int MINIMUM_SCHEDULE_QUERY_INTERVAL = 30;
        QueryModelImpl oQueryModelImpl = (QueryModelImpl)oQueryModel;
        IModifier oIModifier = oQueryModelImpl.getModifier();

        long lInterval = 0;
        String strIntervalTimeUnit = null;
        
        // The slide is used only when it is positive. Its unit parameter must then be present,
        // because it is lowercased without a null check.
        Integer slideValue = (Integer)oQueryModel.getParameter("cql.windowslidevalue");
        if (slideValue != null && slideValue.intValue() > 0) {
            lInterval = slideValue.longValue();
            strIntervalTimeUnit = ((String)oQueryModel.getParameter("cql.windowslideunit")).toLowerCase();
        }
       
        // The schedule is named after "cql.queryId" when given, and otherwise "<subject
        // area>.<query id>". getCreateCqlDDL uses the same naming rule.
        String strScheduledQueryName = (String)oQueryModelImpl.getParameter("cql.queryId");
        if (strScheduledQueryName == null) {
            strScheduledQueryName = oIModifier.getSubjectArea() + "." + oIModifier.getQueryId();
        }
            
        Locale oLocale = Locale.US;
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a Z", oLocale);
        String strRefreshOn = dateFormat.format(Calendar.getInstance(oLocale).getTime());

        ScheduledQuery oScheduledQuery = new ScheduledQuery(strScheduledQueryName, null, null, strRefreshOn, strIntervalTimeUnit);
        // The interval is converted to seconds for the minimum check. Days, hours and minutes are
        // scaled, and any other unit, or none, counts as seconds. Example: a slide of 2 minutes
        // gives 120 > 30, so interval 2 is kept with the unit given to the constructor. A slide of
        // 10 seconds, or no slide (0), falls to 30 seconds.
        if(lInterval * (DAY.equals(strIntervalTimeUnit) ? 86400 : HOUR.equals(strIntervalTimeUnit) ? 3600 : MINUTE.equals(strIntervalTimeUnit) ? 60 : 1) > MINIMUM_SCHEDULE_QUERY_INTERVAL) {
            oScheduledQuery.setRefreshInterval(lInterval);    
        } 
        else {
            oScheduledQuery.setRefreshInterval(MINIMUM_SCHEDULE_QUERY_INTERVAL);
            oScheduledQuery.setRefreshEvery("seconds");
        }
         
        oScheduledQuery.setStartImmediate(true);
        oIModifier.setScheduledQuery(oScheduledQuery);
        
        String strDateTimeColumn = (String)oQueryModel.getParameter("cql.windowrangetimefield");
        
        if (null != strDateTimeColumn) {
            // When a range-time field is present, its unit and value parameters must be set too. A
            // null unit fails on toLowerCase, and a null value fails on unboxing to int.
            String strTimeUnit = ((String)oQueryModel.getParameter("cql.windowrangetimeunit")).toLowerCase();
            int nOffset = (Integer) oQueryModel.getParameter("cql.windowrangetimevalue");
            FilterExpression oDateAddExpression = getDateAddFilterExpression(strDateTimeColumn, strTimeUnit, nOffset);
            FilterExpression oFilterExpression = oIModifier.getFilterExpression();
            
            if(oFilterExpression != null) {
                // The date filter is ANDed onto the existing filter through intersect, so existing
                // and security conditions still apply.
                oFilterExpression = oFilterExpression.intersect(oDateAddExpression);
            }
            else {
                oFilterExpression = oDateAddExpression;
            }
            
            oIModifier.setFilterExpression(oFilterExpression);
        }
    }
    
    /**
     * Converts logical SQL to a CQL statement. Steps: insert the window clause; strip ORDER BY and
     * everything after it (CQL output here is unordered) unless the query is scheduled; append any
     * constant-slide clause; append the primary key; then wrap it as a CREATE QUERY DDL.
     */
    private String getCQLFromSQL(QueryModel model, String strLogicalSql) {
        
        strLogicalSql = getCQLWithWindow(model, strLogicalSql);
        QueryModelImpl q = (QueryModelImpl)model;
        IModifier qm = q.getModifier();
        Modifier sqlm = (Modifier)qm;        
        if (sqlm == null || sqlm.getScheduledQuery() == null) {
            int idx = strLogicalSql.indexOf("ORDER BY");
            if(idx >= 0) {
                strLogicalSql = strLogicalSql.substring(0, idx);
            }
        }
        strLogicalSql = getCQLWithConstantSlide(model, strLogicalSql);
        String[] primaryKeys = (String[])model.getParameter("cql.primaryKeys");
        
        // Example: primary keys ["a", "b"] append " PRIMARY KEY ( a,b)". An empty array appends "
        // PRIMARY KEY ( )".
        if (primaryKeys != null) {
            String strPrimaryKey = " PRIMARY KEY ( ";
            int i = 0;
            for (String pk : primaryKeys) {
                if (i > 0) {
                    strPrimaryKey += ",";
                }
                strPrimaryKey += pk;
                ++i;
            }
            
            strPrimaryKey += ")";
            strLogicalSql += strPrimaryKey;
        }

        return getCreateCqlDDL(strLogicalSql, model);
    }

 
    /**
     * Scheduled queries get no window, because their timing comes from the schedule. For the
     * "rows" and "range-time" types, the bracketed window is placed right after the FROM clause.
     */
    private String getCQLWithWindow(QueryModel model, String strLogicalSql) {
        
        QueryModelImpl q = (QueryModelImpl)model;
        IModifier qm = q.getModifier();
        Modifier sqlm = (Modifier)qm;        
        
        if(sqlm != null && sqlm.getScheduledQuery() != null) {
            return strLogicalSql;
        }
        
        String type = (String)model.getParameter("cql.windowtype");
        
        if (type != null &&
            !type.equals("constant-slide"))
        {

            // Example: rows 10 with slide 2 gives "[ROWS 10 SLIDE 2]". Range 1 hour on ts with
            // slide 5 minutes gives "[RANGE 1 hours ON ts SLIDE 5 minutes]", using the unit
            // strings as stored.
            String ROWS = "ROWS";
            String RANGE = "RANGE";
            String SLIDE = "SLIDE";
            
            StringBuilder builder = new StringBuilder();
            if (type.equals("rows"))
            {
                Integer rows = (Integer)model.getParameter("cql.windowrows");
                builder.append("["). append(ROWS). append(" ").
                    append(rows);
                
                Integer slideValue = (Integer)model.getParameter("cql.windowslidevalue");
                if (slideValue != null && slideValue.intValue() > 0) {
                    builder.append(" ").
                    append(SLIDE).
                    append(" ").
                    append(slideValue).
                    append("]");
                }
                else {
                    builder.append("]");
                }
            }
            else if (type.equals("range-time"))
            {
                Integer timeValue = (Integer)model.getParameter("cql.windowrangetimevalue");
                String timeUnit = (String)model.getParameter("cql.windowrangetimeunit");
                builder.append("["). append(RANGE). append(" "). append(timeValue).
                    append(" "). append(timeUnit);

                String timeField = (String)model.getParameter("cql.windowrangetimefield");
                if (timeField != null)
                {
                    builder.append(" ").
                        append("ON"). append(" "). append(timeField);
                }
                
                Integer slideValue = (Integer)model.getParameter("cql.windowslidevalue");
                if (slideValue != null && slideValue.intValue() > 0) {
                    String slideUnit = (String)model.getParameter("cql.windowslideunit");
                    builder.append(" ").
                        append(SLIDE).
                        append(" ").
                        append(slideValue).
                        append(" ").
                        append(slideUnit).
                        append("]");
                }
                else {
                    builder.append("]");
                }
            }
            
            // The insertion point is the first " WHERE ", then "GROUP BY", then " HAVING ", then
            // "ORDER BY". These are plain text searches on the whole statement, so the first match
            // in any part of the text wins.
            int iPosSplit = strLogicalSql.indexOf(" WHERE ");
            
            if (iPosSplit < 0)
            {
                iPosSplit = strLogicalSql.indexOf("GROUP BY");
                if (iPosSplit < 0)
                {
                    iPosSplit = strLogicalSql.indexOf(" HAVING ");
                    if (iPosSplit < 0)
                    {
                        iPosSplit = strLogicalSql.indexOf("ORDER BY");
                    }
                }
            }
            
            // Example: "SELECT a FROM t WHERE x>1" becomes "SELECT a FROM t [ROWS 10] " followed
            // by " WHERE x>1". The window is padded with a space on each side. With no clause
            // found, the window is appended at the end.
            if (iPosSplit < 0)
            {
                strLogicalSql = strLogicalSql + " " +  builder;
            }
            else
            {
                String strUntilFromClause = strLogicalSql.substring(0, iPosSplit);
                String strAfterFromClause = strLogicalSql.substring(iPosSplit);
                strLogicalSql =
                    strUntilFromClause + " " +  builder + " " +
                    strAfterFromClause;
            }

            return strLogicalSql;
        }
        else
        {
            return strLogicalSql;
        }

    }

    /**
     * Only the "constant-slide" type adds text: " EVALUATE EVERY <value> <unit>", appended after
     * the whole statement. Any other type leaves the text as it is, and so does a scheduled query.
     */
    private String getCQLWithConstantSlide(QueryModel model, String strLogicalSql) {
        
        QueryModelImpl q = (QueryModelImpl)model;
        IModifier qm = q.getModifier();
        Modifier sqlm = (Modifier)qm;        
        
        if(sqlm != null && sqlm.getScheduledQuery() != null) {
            return strLogicalSql;
        }
        
        String type = (String)model.getParameter("cql.windowtype");
        
        if (type == null) {
            return strLogicalSql;
        }
        
        String CONSTANT_SLIDE = "EVALUATE EVERY";
        StringBuilder builder = new StringBuilder();

        if (type.equals("constant-slide"))
        {
            Integer slideValue = (Integer)model.getParameter("cql.windowslidevalue");
            String slideUnit = (String)model.getParameter("cql.windowslideunit");
            builder.append(" ").
                    append(CONSTANT_SLIDE).
                    append(" ").
                    append(slideValue).
                    append(" ").
                    append(slideUnit);
        }
        
        return strLogicalSql + builder;
    }
    
    /**
     * Wraps a CQL body as "[CREATE QUERY <id> as ]<body> destination <dest>". A model with no
     * modifier is returned unwrapped unless "opaque.cql" is true.
     */
    private String getCreateCqlDDL(String cqlBody, QueryModel model) {
        
        QueryModelImpl q = (QueryModelImpl) model;
        IModifier qm = q.getModifier();
        if(qm == null) {
           Boolean opaqueCQL = (Boolean)q.getParameter("opaque.cql");
           if(opaqueCQL == null || !opaqueCQL) {
              return cqlBody;
           }
        }
        
        String queryId = (String)q.getParameter("cql.queryId");
        if(queryId == null) {
            queryId = qm.getSubjectArea() + "." + qm.getQueryId();
        }

        String destination = (String)q.getParameter("cql.destination");
        if (destination == null) {
            // Default destination when the model sets none. It is a quoted literal, and the quotes
            // are kept because the option handling below edits inside them.
            destination = "\"jms:queue/oracle.beam.cqservice.mdbs.alertengine:queuecf/oracle.beam.cqservice.mdbs.alertengine\"";
                    
        }
        
        Boolean batching = (Boolean)q.getParameter("cql.batchOutput");
        // Options go inside the closing quote. The regex removes one trailing quote, the option is
        // appended with "?" or "&", and the quote is restored. Example: "jms:q" with batching and
        // semantics s becomes "jms:q?batch=true,semantic=s", quotes included.
        if (batching != null && batching) {
            if (destination.indexOf("?") >= 0) {
                destination = destination.replaceAll("\"$", "") + "&batch=true" + "\"";
            } else {
                destination = destination.replaceAll("\"$", "") + "?batch=true" + "\"";
            }
        }

        String strSemantics = (String)q.getParameter("cql.semantics");
        if (strSemantics != null) {
            if (destination.indexOf("?") >= 0) {
                destination = destination.replaceAll("\"$", "") + ",semantic=" + strSemantics + "\"";
            } else {
                destination = destination.replaceAll("\"$", "") + "?semantic=" + strSemantics + "\"";
            }
        }
        
        
        StringBuilder b = new StringBuilder();
        
        // Scheduled queries already begin with "CREATE SCHEDULED QUERY" from
        // constructScheduledQuery, so only they skip the CREATE QUERY prefix.
        if (qm == null || (qm instanceof oracle.beam.common.cql.modifier.Modifier) ||
             (qm instanceof Modifier && ((Modifier)qm).getScheduledQuery() == null)) {
          b.append("CREATE QUERY ");
          b.append(queryId);
          b.append(" as ");
        }

        b.append(cqlBody);
        
        b.append(" destination ");
        b.append(destination);

        if (getLogger().isLoggable(Level.FINE)) {
            getLogger().log(Level.FINE, "CQL QUERY RETURNED: " + b);
        }

        return b.toString();
    }
    
    /**
     * Looks up the data object named by the modifier's dataset ID and throws
     * DataObjectNotFoundException if it is absent. It then ANDs the object's security filters, its
     * parent's when the object is derived, and any external security filter onto the modifier's
     * filter. The result is returned, and callers decide whether to store it.
     */
    private FilterExpression getFilterExpression(IModifier oModifier) throws Exception { 
        ConfigSession oConfigSession = (ConfigSession)BeamServiceLocator.getInstance().
                                       getService("composerAPIService");
        
        BeamDataObject oBeamDataObject = oConfigSession.findDataObjectByName(oModifier.getDatasetID());
        
        if(oBeamDataObject == null) {
            throw new DataObjectNotFoundException(null, oModifier.getDatasetID());
        }
        
        String strDOConvertID = oBeamDataObject.getName();
        FilterExpression oFilterExpression = oModifier.getFilterExpression();        
        Map<String, Filter> oSecFilters = oConfigSession.getSecurityFiltersForQuery(strDOConvertID);
        // Security filters are keyed by the data object's own name, not by the dataset ID string
        // from the modifier.
        oFilterExpression = getUpdatedFilterExpression(oFilterExpression, oSecFilters);

        if(oBeamDataObject instanceof DerivedDataObject) {
            String strParentDOConvertID = ((DerivedDataObject)oBeamDataObject).getParent().getName();
            Map<String, Filter> oParentSecFilters = oConfigSession.getSecurityFiltersForQuery(strParentDOConvertID);
            oFilterExpression = getUpdatedFilterExpression(oFilterExpression, oParentSecFilters);
        }
        FilterExpression expression = ExternalSecurityHelper.getInstance().getExternalSecurityFilter(oBeamDataObject.getName(), oBeamDataObject.getOwner());
        if (expression != null) {
            if(oFilterExpression != null) {
                oFilterExpression = oFilterExpression.intersect(expression);
            }
            else {
                oFilterExpression = expression;
            }
        }
        return oFilterExpression;
    }
    
    /**
     * Folds each security filter into the running expression with intersect. The map's value order
     * sets the nesting order. A null or empty map returns the input unchanged, null included.
     */
    private FilterExpression getUpdatedFilterExpression(FilterExpression oFilterExpression, 
                                                        Map<String, Filter> oSecFilters) throws Exception {
        if(oSecFilters != null && !oSecFilters.isEmpty()) {
            for(Filter oFilter : oSecFilters.values()){
               FilterExpression oNewFilterExpression = oFilter.getExpression();
               if(oFilterExpression != null) {
                   oFilterExpression = oFilterExpression.intersect(oNewFilterExpression);
               }
               else {
                   oFilterExpression = oNewFilterExpression;
               }
            }
        }
        
        return oFilterExpression;
    }
    
    /**
     * Produces: CREATE SCHEDULED QUERY <name> AS "SELECT <cols> FROM ( <sql> ) S1" REFRESH ON
     * "<refresh-on>" EVERY <refresh-every>, followed by START IMMEDIATE when set. A "cql.queryId"
     * parameter overrides the schedule's own name. The refresh interval value is not written into
     * this text.
     */
    private String constructScheduledQuery(Modifier md,String strQuery, QueryModel oQueryModel){

        String strScheduledQueryName = md.getScheduledQuery().getScheduledQueryName();
       
        String strQueryId = (String)oQueryModel.getParameter("cql.queryId");
        if(strQueryId != null) {
            strScheduledQueryName = strQueryId;
        }
        
        StringBuilder oKPIQueryBuilder = new StringBuilder().
                                         append("CREATE SCHEDULED QUERY ").
                                         append(strScheduledQueryName).
                                         append(" AS ").
                                         append("\"").
                                         append("SELECT ");
        
        //add scheduled query recordfield info list to sql query string
        if((md.getScheduledQuery().getRecordFieldInfoList() != null) && (md.getScheduledQuery().getRecordFieldInfoList().size() > 0)){
            this.appendScheduledQueryColumnList(oKPIQueryBuilder, md.getScheduledQuery().getRecordFieldInfoList().toArray(new RecordFieldInfo[0]));
        }else{
            oKPIQueryBuilder.append(" * ");
        }
       
        oKPIQueryBuilder.append(" FROM ( ");
        oKPIQueryBuilder.append(strQuery).
                         append(" ) ").
                         append("S1");
        
        oKPIQueryBuilder.append("\"");

        oKPIQueryBuilder.
              append(" REFRESH ON ").
              append("\"").
              append(md.getScheduledQuery().getRefreshOn()).
              append("\"").
              append(" EVERY ").
              append(md.getScheduledQuery().getRefreshEvery());
              
        if (md.getScheduledQuery().getStartImmediate()) {
            oKPIQueryBuilder.append(" START IMMEDIATE ");
        }
        
        return oKPIQueryBuilder.toString();
    }
    
    /**
     * Comma-separated "name AS alias". A null or blank alias falls back to the field name.
     * Example: sales with alias Total, and region with no alias, give "sales AS Total, region AS
     * region".
     */
    private void appendScheduledQueryColumnList(StringBuilder oQueryBuilder, RecordFieldInfo[] oFields) {
        boolean bFirstIteration = true;
        
        for(int i = 0; i < oFields.length; i++) {
            RecordFieldInfo oField = oFields[i];
            
            if(!bFirstIteration) {
                oQueryBuilder.append(", ");
            }
        
            this.appendScheduledQueryColumnNameFromRecordField(oQueryBuilder,
                                                oField.getFieldName(),
                                                (oField.getAlias() != null && !oField.getAlias().trim().isEmpty()) ? oField.getAlias(): 
                                                oField.getFieldName());
            bFirstIteration = false;
        }
    }
    
    private void appendScheduledQueryColumnNameFromRecordField(StringBuilder oQueryBuilder,
                                                String strName, String strAlias) {
        
        this.appendDbObjectName(oQueryBuilder, strName);
        oQueryBuilder.append(" AS ");
        this.appendDbAliasName(oQueryBuilder, strAlias);
    }
    
    private void appendDbObjectName(StringBuilder oQueryBuilder, String strName) {
        oQueryBuilder.append(strName);
    }
    
    /**
     * Protected, so a subclass can change how aliases are written, for example by quoting them.
     * Object names are always written verbatim.
     */
    protected void appendDbAliasName(StringBuilder oQueryBuilder, String strAlias) {
        oQueryBuilder.append(strAlias);
    }
    
    /**
     * The default access check is for SELECT. getDeleteSQL calls the two-argument form with
     * DELETE.
     */
    private void isDataObjectDataAccessAllowed(IModifier oModifier) throws Exception {
        this.isDataObjectDataAccessAllowed(oModifier,Action.SELECT);
    }
    
    /**
     * Checks every data object the query touches: each physical member and then the logical object
     * itself, or the parent and then the derived object. Any other object is checked by its
     * dataset ID. The first denial throws BEAMAccessViolationException, so later objects are not
     * checked.
     */
    private void isDataObjectDataAccessAllowed(IModifier oModifier, Action action) throws Exception {
        ConfigSession oConfigSession = (ConfigSession)BeamServiceLocator.getInstance().getService("composerAPIService");

        BeamDataObject oBeamDataObject = oConfigSession.findDataObjectByName(oModifier.getDatasetID());
        
        if(oBeamDataObject == null) {
            throw new DataObjectNotFoundException(null, oModifier.getDatasetID());
        }
        
        SecurityFactory oSecurityFactory = SecurityFactory.getInstance();
        SecurityController oSecurityController = oSecurityFactory.getSecurityController();
        
        if(oBeamDataObject instanceof LogicalDataObject) {
            for(PhysicalDataObject oDataObject: ((LogicalDataObject)oBeamDataObject).getDataObjects()) {
                validateAccess(oSecurityController, oDataObject.getCleanedName(), action);
            }
            
            validateAccess(oSecurityController, oBeamDataObject.getCleanedName(), action);
        }
        else if(oBeamDataObject instanceof DerivedDataObject) {
            validateAccess(oSecurityController, ((DerivedDataObject)oBeamDataObject).getParent().getCleanedName(), action);
            validateAccess(oSecurityController, oBeamDataObject.getCleanedName(), action);
        }
        else {
            validateAccess(oSecurityController, oModifier.getDatasetID(), action);
        }
    }
    
    private void validateAccess(SecurityController oSecurityController,
                                String strDataObjectName, Action action) throws BeamException {
        
        if(!oSecurityController.isDataObjectAccessAllowed(strDataObjectName,action)) {
            throw new BEAMAccessViolationException(action,BEAMResourceType.DATAOBJECT.name(),strDataObjectName);
        }
    }
    
    /**
     * Settings from the modifier are normalised through ActiveNowDataHolder. The one-argument
     * overload below reads the same values from the model's CQL parameters instead.
     */
    private void setActiveNowAttributes(QueryModel oQueryModel,
                                        ActiveNowSettings oActiveNowSettings, boolean bIsTactical) {
        
        setActiveNowAttributes(oQueryModel, new ActiveNowDataHolder(oActiveNowSettings), bIsTactical);
    }
    
    private void setActiveNowAttributes(QueryModel oQueryModel) {
        setActiveNowAttributes(oQueryModel, new ActiveNowDataHolder(oQueryModel), false);
    }
    
    /**
     * Tactical (SQL) mode only adds the date-range filter. CQL mode either records a range-time
     * window in the model parameters, when the range fits the configured limit, or attaches a
     * scheduled query and then adds the date filter. In the window case no filter is added,
     * because the window bounds the data.
     */
    private void setActiveNowAttributes(QueryModel oQueryModel,
                                        ActiveNowDataHolder oActiveNowDataHolder, boolean bIsTactical) {
        
        QueryModelImpl oQueryModelImpl = (QueryModelImpl)oQueryModel;
        IModifier oIModifier = oQueryModelImpl.getModifier();
        
        String strDateTimeColumn = oActiveNowDataHolder.getDateTimeColumn();
        String strTimeUnit = oActiveNowDataHolder.getTimeUnit();
        int nOffset = oActiveNowDataHolder.getOffset();
        long lInterval = oActiveNowDataHolder.getInterval();
        String strIntervalTimeUnit = oActiveNowDataHolder.getIntervalTimeUnit();
        boolean bIsScheduledQuery = false;
        if(!bIsTactical) {
            if(isCQLQuery(strTimeUnit, nOffset)) {
                oQueryModelImpl.setParameter("cql.windowtype", "range-time");
                oQueryModelImpl.setParameter("cql.windowrangetimevalue", nOffset);
                oQueryModelImpl.setParameter("cql.windowrangetimeunit", strTimeUnit);
                oQueryModelImpl.setParameter("cql.windowrangetimefield", strDateTimeColumn);
                
                // The slide parameters are set only for a positive interval. Otherwise any
                // existing slide parameters stay as they were.
                if(lInterval > 0) {
                    oQueryModelImpl.setParameter("cql.windowslidevalue", (int) lInterval);
                    oQueryModelImpl.setParameter("cql.windowslideunit", strIntervalTimeUnit);
                }
            }
            else {
                String strScheduledQueryName = (String)oQueryModelImpl.getParameter("cql.queryId");
                if(strScheduledQueryName == null) {
                    strScheduledQueryName = oIModifier.getSubjectArea() + "." + oIModifier.getQueryId();
                }
                
                Locale oLocale = Locale.US;
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a Z", oLocale);
                String strRefreshOn = dateFormat.format(Calendar.getInstance(oLocale).getTime());
                
                ScheduledQuery oScheduledQuery = new ScheduledQuery(strScheduledQueryName, null, null, strRefreshOn, strIntervalTimeUnit);
                
                // Default interval of 15 minutes
                if(lInterval > 0) {
                    oScheduledQuery.setRefreshInterval(lInterval);    
                }
                else {
                    oScheduledQuery.setRefreshInterval(15);
                    oScheduledQuery.setRefreshEvery("minutes");
                }
                oScheduledQuery.setStartImmediate(true);

                oIModifier.setScheduledQuery(oScheduledQuery);
                bIsScheduledQuery = true;
            }
        }
        
        if(bIsTactical || bIsScheduledQuery) {
            FilterExpression oDateAddExpression = getDateAddFilterExpression(strDateTimeColumn, strTimeUnit, nOffset);
            FilterExpression oFilterExpression = oIModifier.getFilterExpression();
            
            if(oFilterExpression != null) {
                oFilterExpression = oFilterExpression.intersect(oDateAddExpression);
            }
            else {
                oFilterExpression = oDateAddExpression;
            }
            
            oIModifier.setFilterExpression(oFilterExpression); 
        }
    }

    /**
     * True when the user range, converted to seconds, is at most the configured limit
     * ("cq.range.timeunit" and "cq.range.timevalue", default 1 hour). Example: 30 minutes gives
     * 1800 ≤ 3600, so true. 2 hours gives 7200, so false. Years count as 365 days, quarters as 91
     * and months as 30.
     */
    public boolean isCQLQuery(String strUserRangeTimeUnit, int nUserRangeTimeValue){
    
        String strRuleRangeTimeUnit = BeamProperties.getProperty("cq.range.timeunit", "hours");
        int nRuleRangeTimeValue = Integer.parseInt(BeamProperties.getProperty("cq.range.timevalue", "1"));
        
        // A limit unit other than hours, minutes or seconds leaves -1, so any positive user range
        // fails. An unrecognised user unit leaves 0, which always passes.
        int nRuleRangeTimeValueInSeconds = -1;

        // Default range unit is hours
        
        if(strRuleRangeTimeUnit.equalsIgnoreCase("hours")){
            nRuleRangeTimeValueInSeconds = nRuleRangeTimeValue * 60 * 60;
        }else if(strRuleRangeTimeUnit.equalsIgnoreCase("minutes")){
            nRuleRangeTimeValueInSeconds = nRuleRangeTimeValue * 60;
        }else if(strRuleRangeTimeUnit.equalsIgnoreCase("seconds")){
            nRuleRangeTimeValueInSeconds = nRuleRangeTimeValue;
        }
        
        long nUserRangeTimeValueInSeconds = 0;
        if(strUserRangeTimeUnit.equalsIgnoreCase("years")){
            nUserRangeTimeValueInSeconds = nUserRangeTimeValue * 365L * 24 * 60 * 60;
        }else if(strUserRangeTimeUnit.equalsIgnoreCase("quarters")){
            nUserRangeTimeValueInSeconds = nUserRangeTimeValue * 91L * 24 * 60 * 60;
        }else if(strUserRangeTimeUnit.equalsIgnoreCase("months")){
            nUserRangeTimeValueInSeconds = nUserRangeTimeValue * 30L * 24 * 60 * 60;
        }else if(strUserRangeTimeUnit.equalsIgnoreCase("weeks")){
            nUserRangeTimeValueInSeconds = nUserRangeTimeValue * 7L * 24 * 60 * 60;
        }else if(strUserRangeTimeUnit.equalsIgnoreCase("days")){
            nUserRangeTimeValueInSeconds = nUserRangeTimeValue * 24L * 60 * 60;
        }else if(strUserRangeTimeUnit.equalsIgnoreCase("hours")){
            nUserRangeTimeValueInSeconds = nUserRangeTimeValue * 60 * 60;
        }else if(strUserRangeTimeUnit.equalsIgnoreCase("minutes")){
            nUserRangeTimeValueInSeconds = nUserRangeTimeValue * 60;
        }else if(strUserRangeTimeUnit.equalsIgnoreCase("seconds")){
            nUserRangeTimeValueInSeconds = nUserRangeTimeValue;
        }
        
        if(nUserRangeTimeValueInSeconds > nRuleRangeTimeValueInSeconds){
            return false;
        }
        
        return true;
    }
    
    /**
     * Builds "col > DATEADD(NOW(), y, q, m, w, d, h, mi, s) AND col <= NOW()". Only the slot for
     * the given unit gets -1 × offset. Example: days with offset 7 sets slot 5 to -1*7, keeping
     * rows from the last 7 days up to now.
     */
    private FilterExpression getDateAddFilterExpression(String strDateTimeColumn, 
                                                        String strTimeUnit,
                                                        int nOffset) {
        // One zero constant instance fills all unused slots. Slot 0 is the NOW() base date.
        ConstantExpression oZeroConstant = new ConstantExpression(new Integer(0));
        
        Expression[] oArguments =
            new Expression[] {
            new FunctionExpression(CalculatedFieldFunction.NOW, new Expression[] {}),
            oZeroConstant,
            oZeroConstant,
            oZeroConstant,
            oZeroConstant,
            oZeroConstant,
            oZeroConstant,
            oZeroConstant,
            oZeroConstant
        };
        
        if(strTimeUnit.equals(AbstractQueryBuilder.YEAR)) {
            oArguments[1] = getDateAddArgument(nOffset);
        }
        else if(strTimeUnit.equals(AbstractQueryBuilder.QUARTER)) {
            oArguments[2] = getDateAddArgument(nOffset);
        }
        else if(strTimeUnit.equals(AbstractQueryBuilder.MONTH)) {
            oArguments[3] = getDateAddArgument(nOffset);
        }
        else if(strTimeUnit.equals(AbstractQueryBuilder.WEEK)) {
            oArguments[4] = getDateAddArgument(nOffset);
        }
        else if(strTimeUnit.equals(AbstractQueryBuilder.DAY)) {
            oArguments[5] = getDateAddArgument(nOffset);
        }
        else if(strTimeUnit.equals(AbstractQueryBuilder.HOUR)) {
            oArguments[6] = getDateAddArgument(nOffset);
        }
        else if(strTimeUnit.equals(AbstractQueryBuilder.MINUTE)) {
            oArguments[7] = getDateAddArgument(nOffset);
        }
        else if(strTimeUnit.equals(AbstractQueryBuilder.SECOND)) {
            oArguments[8] = getDateAddArgument(nOffset);
        }
        
        Expression oLeftExpression1 = new FieldID(strDateTimeColumn);
        ComparisonOperator oComparisonOperator1 = 
            ComparisonOperator.GT;
        Expression oRightExpression1 =
            new FunctionExpression(CalculatedFieldFunction.DATEADD,
                                   oArguments);

        FilterExpression oLeftComparisonExpression =
            new ComparisonExpression(oLeftExpression1, oComparisonOperator1, oRightExpression1);

        Expression oLeftExpression2 = new FieldID(strDateTimeColumn);
        ComparisonOperator oComparisonOperator2 = 
            ComparisonOperator.LE;
        Expression oRightExpression2 =
            new FunctionExpression(CalculatedFieldFunction.NOW, new Expression[] {});

        FilterExpression oRightComparisonExpression =
            new ComparisonExpression(oLeftExpression2, oComparisonOperator2, oRightExpression2);

        return new LogicalExpression(oLeftComparisonExpression, LogicalOperator.AND, oRightComparisonExpression);
    }
    
    /**
     * The negation is written as a multiplication expression, -1 * offset, rather than as a
     * negative constant, so the rendered query shows that product.
     */
    private Expression getDateAddArgument(int nOffset) {
        ConstantExpression oLeftExpressionConstant = new ConstantExpression(new Integer(-1));
        ConstantExpression oRightExpressionConstant = new ConstantExpression(new Integer(nOffset));
    
        return new MathExpression(oLeftExpressionConstant, Operator.MUL, oRightExpressionConstant);
    }
    
    /**
     * Normalises active-now input into one shape: the time column, the range unit and offset, and
     * the optional refresh interval and its unit. The values come either from modifier settings or
     * from model CQL parameters.
     */
    private class ActiveNowDataHolder {
        private String strDateTimeColumn = null;
        private String strTimeUnit = null;
        private int nOffset = 0;
        private long lInterval = 0;
        private String strIntervalTimeUnit = null;
        
        ActiveNowDataHolder(ActiveNowSettings oActiveNowSettings) {
            
            // Periodic settings give no interval, so in CQL mode they get no slide, and a
            // scheduled query falls back to the 15-minute default.
            if(oActiveNowSettings instanceof PeriodicActiveNowSettings) {
                PeriodicActiveNowSettings oPeriodicActiveNowSettings = (PeriodicActiveNowSettings)oActiveNowSettings;
                strDateTimeColumn = oPeriodicActiveNowSettings.getFieldID();
                strTimeUnit = this.getTimeUnit(oPeriodicActiveNowSettings.getPeriod());
                nOffset = oPeriodicActiveNowSettings.getOffset();
            } 
            else if(oActiveNowSettings instanceof AbsoluteActiveNowSettings) {
                AbsoluteActiveNowSettings oAbsoluteActiveNowSettings = (AbsoluteActiveNowSettings) oActiveNowSettings;
                strDateTimeColumn = oAbsoluteActiveNowSettings.getFieldID();
                strTimeUnit = SECOND; // AS Absolute settings is always in seconds
                // Absolute settings always use seconds. A negative minimum age is made positive,
                // so that DATEADD looks back in time.
                nOffset = oAbsoluteActiveNowSettings.getMinimumAgeInSeconds();
                if (nOffset < 0) {
                    nOffset *= -1;
                }
                //interval in seconds, for now we will assume unit for interval is also second
                lInterval = oAbsoluteActiveNowSettings.getInterval();
                strIntervalTimeUnit = SECOND;
            }
            
            // An offset of zero is raised to 1, so the range is never empty. The constructor that
            // reads model parameters does not apply this adjustment.
            if(nOffset == 0) {
                nOffset = 1;
            }
        }
        
        ActiveNowDataHolder(QueryModel oModel){
           
            strDateTimeColumn = (String)oModel.getParameter("cql.windowrangetimefield");
            // The unit and value parameters must be present: a null unit fails on toLowerCase, and
            // a null value fails on unboxing. This constructor is reached only after the
            // range-time field has been checked for null.
            strTimeUnit = ((String)oModel.getParameter("cql.windowrangetimeunit")).toLowerCase();
            nOffset = (Integer) oModel.getParameter("cql.windowrangetimevalue");
            
            Integer slideValue = (Integer)oModel.getParameter("cql.windowslidevalue");
            if (slideValue != null && slideValue.intValue() > 0) {
                lInterval = slideValue.longValue();
                strIntervalTimeUnit = ((String)oModel.getParameter("cql.windowslideunit")).toLowerCase();
            }
        }
        
        /**
         * Maps a period to its unit string. Any period not listed here, seconds included, maps to
         * minutes.
         */
        String getTimeUnit(Period oTimeUnit) {
           
            if(oTimeUnit == Period.YEAR) {
                return AbstractQueryBuilder.YEAR;
            }
            else if(oTimeUnit == Period.QUARTER) {
                return AbstractQueryBuilder.QUARTER;
            }
            else if(oTimeUnit == Period.MONTH) {
                return AbstractQueryBuilder.MONTH;
            }
            else if(oTimeUnit == Period.WEEK) {
                return AbstractQueryBuilder.WEEK;
            }
            else if(oTimeUnit == Period.DAY) {
                return AbstractQueryBuilder.DAY;
            }
            else if(oTimeUnit == Period.HOUR) {
                return AbstractQueryBuilder.HOUR;
            }
            else if(oTimeUnit == Period.MINUTE) {
                return AbstractQueryBuilder.MINUTE;
            }
            else {
                return AbstractQueryBuilder.MINUTE;
            }
        }
        
        /**
         * The same mapping for absolute time units. Any unit not listed here also falls back to
         * minutes.
         */
        String getTimeUnit(AbsoluteActiveNowSettings.AbsoluteTimeUnit oTimeUnit) {
            if(oTimeUnit == AbsoluteActiveNowSettings.AbsoluteTimeUnit.weeks) {
                return AbstractQueryBuilder.WEEK;
            }
            else if(oTimeUnit == AbsoluteActiveNowSettings.AbsoluteTimeUnit.days) {
                return AbstractQueryBuilder.DAY;
            }
            else if(oTimeUnit == AbsoluteActiveNowSettings.AbsoluteTimeUnit.hours) {
                return AbstractQueryBuilder.HOUR;
            }
            else if(oTimeUnit == AbsoluteActiveNowSettings.AbsoluteTimeUnit.minutes) {
                return AbstractQueryBuilder.MINUTE;
            }
            else if(oTimeUnit == AbsoluteActiveNowSettings.AbsoluteTimeUnit.seconds) {
                return AbstractQueryBuilder.SECOND;
            }
            else {
                return AbstractQueryBuilder.MINUTE;
            }
        }
        
        String getDateTimeColumn() {
            return strDateTimeColumn;
        }
        
        String getTimeUnit() {
            return strTimeUnit;
        }
        
        int getOffset() {
            return nOffset;
        }
        
        long getInterval() {
            return lInterval;
        }
        
        String getIntervalTimeUnit() {
            return strIntervalTimeUnit;
        }
    }    
}

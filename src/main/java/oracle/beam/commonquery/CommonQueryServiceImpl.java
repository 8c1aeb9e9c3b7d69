/*
 * Routes each query to an executor and records timing diagnostics for it. A model with a
 * non-opaque modifier has its dataset looked up as a data object. An external fact data object
 * gets a fresh external query service bound to its JNDI name. An opaque modifier uses an executor
 * built for its named data source, and any other modifier uses the default SQL executor. Without a
 * modifier, the "opaque.datasourcename" parameter picks an opaque executor, or else the default
 * one is used. Continuous queries go to the CQL driver, and physical operations work only after
 * their builder or executor has been injected.
 */
package oracle.beam.commonquery;

import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.beam.common.diagnostics.DiagnosticLogger;
import oracle.beam.common.diagnostics.DiagnosticLoggerFactory;
import oracle.beam.common.diagnostics.MetricsMetaData;
import oracle.beam.common.diagnostics.MetricsRecord;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.BeamRuntimeException;
import oracle.beam.common.exceptions.DataObjectNotFoundException;
import oracle.beam.common.logging.Log;
import oracle.beam.common.modifier.IModifier;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.commonquery.execution.CQLQueryDriver;
import oracle.beam.commonquery.execution.SQLQueryExecutor;
import oracle.beam.commonquery.execution.biproxy.SQLQueryExectorImpl;
import oracle.beam.commonquery.model.modifier.QueryModelImpl;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.config.util.DataSourceHelper;
import oracle.beam.cqservice.services.ColumnMetadata;
import oracle.beam.service.BeamServiceLocator;

public class CommonQueryServiceImpl implements CommonQueryService
{
        
	/**
	 * Reached through getLogger, which is protected and non-final, so a subclass can supply a
	 * different logger for the FINE messages below.
	 */
	private static Logger s_oLogger = Logger.getLogger(CommonQueryServiceImpl.class.getName());
        
	protected Logger getLogger()
	{
		return s_oLogger;
	}
        
        /**
         * Its isLoggable check gates two things: whether getClonedQueryModel builds a diagnostic
         * copy at all, and whether a metrics record is emitted after execution.
         */
        private static final DiagnosticLogger DIAGNOSTIC_LOGGER = DiagnosticLoggerFactory.getLog(CommonQueryServiceImpl.class, MetricsMetaData.LAYER.COMMON_QUERY);

	QueryBuilder queryBuilder;
	QueryModelBuilder queryModelBuilder;
	SQLQueryExecutor sqlQueryExecutor;
	CQLQueryDriver cqlQueryDriver;
	QueryBuilder physicalQueryBuilder;
	SQLQueryExecutor physicalQueryExecutor;
	/**
	 * Cache of executors keyed by logical data source name. Each value is a soft reference, so the
	 * garbage collector may clear it under memory pressure, and getOpaqueQueryExecutor then
	 * rebuilds the executor.
	 */
	Map<String,SoftReference<SQLQueryExecutor>> opaqueQueryExecutorMap = new HashMap<String,SoftReference<SQLQueryExecutor>>();
	String mode;
	PredictionService predictionService;
		
	/**
	 * Replaces the default executor with one bound to the given JNDI name, so whichever of init
	 * and setSqlQueryExecutor runs last decides the executor.
	 */
	public void init(String strJNDIName) throws Exception
	{
		sqlQueryExecutor = new SQLQueryExectorImpl(strJNDIName);
	}
		

	public void setQueryBuilder(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;
	}
	
	public void setQueryModelBuilder(QueryModelBuilder queryModelBuilder) {
		this.queryModelBuilder = queryModelBuilder;
	}
	
	public void setSqlQueryExecutor(SQLQueryExecutor sqlQueryExecutor) {
		this.sqlQueryExecutor = sqlQueryExecutor;
	}
	
        public void setCqlQueryDriver(CQLQueryDriver cqlQueryDriver) {
            this.cqlQueryDriver = cqlQueryDriver;
        }

	@Override
	public QueryBuilder getQueryBuilder() {
		return queryBuilder;
	}

	@Override
	public QueryModelBuilder getQueryModelBuilder() {
		return queryModelBuilder;
	}
	
	public QueryMetaData getQueryMetadata(QueryModel model) throws BeamException {
		return sqlQueryExecutor.getQueryMetadata(model);
	}
	
	/**
	 * Returns a new, empty parameter holder on every call; it has no effect until it is passed to
	 * setConnectionParams.
	 */
	public ConnectionParam getConnectionParams() {
		return new ConnectionParamImpl();
	}
	
	/**
	 * The same parameter object goes to both the SQL executor and the CQL driver. Both are
	 * dereferenced here, so both must be set before this is called.
	 */
	public void setConnectionParams(ConnectionParam cparams) {
		sqlQueryExecutor.setConnectionParams(cparams);
                cqlQueryDriver.setConnectionParams(cparams);
	}
	
	public void setPredictionService(PredictionService predictionService)
	{
		this.predictionService = predictionService;
	}
	
	public PredictionService getPredictionService() throws Exception
	{
		return predictionService;
	}

	/**
	 * The diagnostic copy is taken before execution, so the logged query reflects the model as it
	 * was on entry. Timing covers the data-object lookup, routing and execution. An exception
	 * skips the logging step entirely.
	 */
	public ResultSet executeQuery(QueryModel model) throws BeamException {
            
            QueryModel oDiagModel = getClonedQueryModel(model);
            long startTime = System.currentTimeMillis();

            ResultSet rs = null;
            // Only QueryModelImpl models are accepted; any other QueryModel implementation fails
            // this cast with a ClassCastException.
            QueryModelImpl oQueryModel = (QueryModelImpl)model;
            IModifier oIModifier = oQueryModel.getModifier();
            if (oIModifier != null)
            {
                Modifier oModifier = (Modifier)oIModifier;
                BeamDataObject oBeamDataObject = null;
                // Opaque modifiers skip the lookup, so oBeamDataObject stays null and the
                // instanceof test below is false, which sends them to the else branch.
                if (!oIModifier.isOpaque())
                {
                    oBeamDataObject = getDataObject(oModifier.getDatasetID());
                }
                ExternalDOQueryService externalDOQueryService = null; 
                if (oBeamDataObject instanceof ExternalDataObject && 
                    ((ExternalDataObject)oBeamDataObject).isFactDO())
                {
                    // BeamException and BeamRuntimeException pass through unchanged, and any other
                    // exception is wrapped under the "CommonQueryException" key. The finally block
                    // destroys the per-call service and swallows any error from destroy, so
                    // cleanup cannot replace the query's own outcome.
                    try
                    {
                        // A new service is created for each call, so no external service state is
                        // shared between queries.
                        externalDOQueryService = getNewExternalDOQueryService();
                        String strJNDIName = ((ExternalDataObject)oBeamDataObject).getJndiName();
                        externalDOQueryService.init(strJNDIName);

                        rs = externalDOQueryService.executeQuery(model);
                    } catch (BeamException e)
                    {
                            throw e;
                    } catch (BeamRuntimeException e)
                    {
                            throw e;
                    } catch (Exception e)
                    {
                            throw new BeamException(e, "CommonQueryException");
                    } finally
                    {
                            try
                            {
                                    if (externalDOQueryService != null)
                                    {
                                            externalDOQueryService.destroy();
                                    }
                            } catch (Exception e)
                            {
                                    // Ignore
                            }
                    }			
                }
                else
                {
                    if (oIModifier.isOpaque())
                    {
                        //modifier for the query is opaque,
                        //lookup the opaque datasource and use it
                        String datasourceName = oIModifier.getDataSourceName();
                        SQLQueryExecutor opaqueQueryExecutor = getOpaqueQueryExecutor(datasourceName);
                        rs = opaqueQueryExecutor.executeQuery(model);
                    }
                    else
                    {
                        //default case -- use the datasource configured with CommonQueryService
                        rs = sqlQueryExecutor.executeQuery(model);
                    }
                }
            }
            else  //this is the case where the query modifier is not available, instead a datasource name parameter is set to a opaque source
            {
                // Callers without a modifier can still target an opaque source by setting this
                // parameter; a null value falls back to the default executor.
                String datasourceName = (String)model.getParameter("opaque.datasourcename");
                if (datasourceName != null)
                {
                    SQLQueryExecutor opaqueQueryExecutor = getOpaqueQueryExecutor(datasourceName);
                    rs = opaqueQueryExecutor.executeQuery(model);
                }
                else
                {
                    rs = sqlQueryExecutor.executeQuery(model);                    
                }
            }
            
            // Elapsed time is end minus start in milliseconds; for example, a start of 1000 and an
            // end of 1250 log 250. Passing true selects the SQL text and the "QueryExecutionTime"
            // action.
            logQueryAndExecutionTime(oDiagModel, System.currentTimeMillis() - startTime, true);
            
            return rs;
	}

    /**
     * A missing map entry and a cleared soft reference both leave the executor null, and either
     * case builds a new executor from the data source and stores a fresh reference. An unknown
     * name ends in a BeamException, and every exception leaves this method wrapped as a
     * BeamException.
     */
    private SQLQueryExecutor getOpaqueQueryExecutor(String datasourceName)
            throws BeamException 
    {            
        SQLQueryExecutor opaqueQueryExecutor = null;  
        try 
        {
            SoftReference<SQLQueryExecutor> ref = opaqueQueryExecutorMap.get(datasourceName);
            if (ref != null)
            {
                opaqueQueryExecutor = ref.get();
            }
                //get the SQLQueryExecuter from the SoftReference
                //if not initialized or GCed
                if (opaqueQueryExecutor == null) 
                {
                    //create and cache it
                    DataSource ds = getDatasourceFromName(datasourceName);
                    // Null means the name is not listed, or its list holds no JNDI names.
                    if (ds == null)
                    {
                        throw new BeamException(
                            "CommonQueryException");
                    }
                                            
                    opaqueQueryExecutor = 
                        new SQLQueryExectorImpl(ds);
                                            
                    opaqueQueryExecutorMap.put(datasourceName, 
                        new SoftReference<SQLQueryExecutor>(opaqueQueryExecutor));
                }
            return opaqueQueryExecutor;
        } catch (Exception e)
        {
            throw new BeamException(e, "CommonQueryException");
        }
    }
   
    /**
     * Resolves a logical name through the DataSourceHelper map to an array of JNDI names, then
     * looks up the first one. It returns null when the map is null, the name is absent or the
     * array is empty. The InitialContext is created before the map is checked, so a naming failure
     * there throws even for an unknown name.
     */
    private DataSource getDatasourceFromName(String datasourceName) throws BeamException
        {
            Context ctx = null;
            try
            {
                ctx = new InitialContext();
            }
            catch (NamingException ne)
            {
                throw new BeamException(ne, "CommonQueryException");
            }
 
            DataSource ds = null;
            DataSourceHelper dsHelper = new DataSourceHelper();
            Map<String, String[]> dataSourcesMap = dsHelper.listDataSources();
            if (dataSourcesMap != null)
            {
                // Only index 0 is used; if the array holds two JNDI names, the second one is never
                // looked up.
                String[] jndiNames = dataSourcesMap.get(datasourceName);
                if (jndiNames != null && jndiNames.length > 0)
                {
                    try
                    {
                        ds = (DataSource) ctx.lookup(jndiNames[0]);
                    }
                    catch (NamingException ne)
                    {
                        throw new BeamException(ne, "CommonQueryException");
                    }
                }
            }
            return ds;
        }
	
	/**
	 * Uses the same routing as executeQuery(model), but passes args on to whichever executor is
	 * chosen. Java picks the non-varargs overload for a call that passes only the model, so this
	 * method runs only when arguments are supplied explicitly.
	 */
	public ResultSet executeQuery(QueryModel model, Object... args) throws BeamException {
           
                QueryModel oDiagModel = getClonedQueryModel(model);
                long startTime = System.currentTimeMillis();

                ResultSet rs = null;
		QueryModelImpl oQueryModel = (QueryModelImpl)model;
		IModifier oIModifier = oQueryModel.getModifier();
		if (oIModifier != null)
		{
			Modifier oModifier = (Modifier)oIModifier;
			BeamDataObject oBeamDataObject = null;
			if (!oIModifier.isOpaque())
			{
				oBeamDataObject = getDataObject(oModifier.getDatasetID());
			}
			ExternalDOQueryService externalDOQueryService = null; 
			if (oBeamDataObject instanceof ExternalDataObject && 
			    ((ExternalDataObject)oBeamDataObject).isFactDO())
			{
				try
				{
					externalDOQueryService = getNewExternalDOQueryService();
					String strJNDIName = ((ExternalDataObject)oBeamDataObject).getJndiName();
					externalDOQueryService.init(strJNDIName);

					rs = externalDOQueryService.executeQuery(model, args);
				} catch (BeamException e)
				{
					throw e;
				} catch (BeamRuntimeException e)
				{
					throw e;
				} catch (Exception e)
				{
					throw new BeamException(e, "CommonQueryException");
				} finally
				{
					try
					{
						if (externalDOQueryService != null)
						{
							externalDOQueryService.destroy();
						}
					} catch (Exception e)
					{
						// Ignore
					}
				}			
			}
			else
			{
				// an opaque modifier runs on its own data source
				rs = (oIModifier.isOpaque() ? getOpaqueQueryExecutor(oIModifier.getDataSourceName()) : sqlQueryExecutor).executeQuery(model, args);
			}
		}
		else
		{
				// without a modifier, the opaque data source named by the parameter, else the default one
				String datasourceName = (String)model.getParameter("opaque.datasourcename");
				// The ternary picks the executor first and then runs the query on it, matching the
				// if/else in the single-argument overload.
				rs = (datasourceName != null ? getOpaqueQueryExecutor(datasourceName) : sqlQueryExecutor).executeQuery(model, args);
		}
		
		logQueryAndExecutionTime(oDiagModel, System.currentTimeMillis() - startTime, true); 
                
                return rs;
	}

   /**
    * Fetches the configuration session from the service locator under "composerAPIService" and
    * resolves the data object by name. A null result becomes a DataObjectNotFoundException, and
    * unexpected exceptions are wrapped under "CommonQueryException".
    */
   private BeamDataObject getDataObject(String strDOName) throws BeamException
	{
		try { 
			
			ConfigSession oConfigSession = (ConfigSession)BeamServiceLocator.getInstance().getService("composerAPIService");
			BeamDataObject oBeamDataObject = oConfigSession.findDataObjectByName(strDOName);
			if (oBeamDataObject == null)
			{
				throw new DataObjectNotFoundException(null, strDOName);
			}

			return oBeamDataObject;	
		} catch (BeamException e)
		{
			throw e;
		} catch (BeamRuntimeException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new BeamException(e, "CommonQueryException");
		}
	}
	@Override

	public int executeNonQuery(String in_strStatement, Object... in_oArgs) throws BeamException {
		// Runs the statement with its positional arguments on the default executor, not the
		// physical one.
		return sqlQueryExecutor.executeNonQuery(in_strStatement, in_oArgs);
	}
	
	/**
	 * Builds the delete statement from the model through queryBuilder and runs it with no
	 * arguments on the default executor. The return value is the count reported by that executor,
	 * and queryBuilder must be set first.
	 */
	public int executeNonQuery(QueryModel model) throws BeamException {
		String deleteQuery = queryBuilder.getDeleteSQL(model);
		return sqlQueryExecutor.executeNonQuery(deleteQuery);
	}
	
	/**
	 * Timed and logged like the SQL paths, but with isSQL false, so the metrics record carries the
	 * CQL text and a query name drawn from "cql.queryId" or from the modifier.
	 */
	public void registerContinuousQuery(QueryModel model) throws BeamException
	{
                QueryModel oDiagModel = getClonedQueryModel(model);
                long startTime = System.currentTimeMillis();
                
		cqlQueryDriver.registerContinuousQuery(model);
                
		logQueryAndExecutionTime(oDiagModel, System.currentTimeMillis() - startTime, false);
	}
	
	/**
	 * Start, stop and drop delegate by query id straight to the CQL driver, with no timing or
	 * diagnostics.
	 */
	public void startContinuousQuery(String queryId) throws BeamException
	{
		cqlQueryDriver.startContinuousQuery(queryId);	
	}

	public void stopContinuousQuery(String queryId) throws BeamException
	{
		cqlQueryDriver.stopContinuousQuery(queryId);		
	}

	public void dropContinuousQuery(String queryId) throws BeamException
	{
		cqlQueryDriver.dropContinuousQuery(queryId);					
	}
	
	public Collection<ColumnMetadata> getContinuousQueryMetadata(QueryModel model) throws BeamException {
		return cqlQueryDriver.getContinuousQueryMetadata(model);
	}

	/**
	 * Connections come only from the default executor, never from an opaque or physical one.
	 */
	public Connection getConnection() throws BeamException
	{
		return sqlQueryExecutor.getConnection();
	}
	
	/**
	 * Goes through getQueryBuilder, so a subclass that overrides the getter changes where dataset
	 * ids come from.
	 */
	public String getDatasetID(String entityName) throws Exception
	{
		return getQueryBuilder().getDatasetID(entityName);
	}
	
	public void setMode(String mode)
	{
		this.mode = mode;
	}
	
	public String getMode()
	{
		return mode;
	}

	public void setPhysicalQueryBuilder(QueryBuilder physicalQueryBuilder) 
	{
		this.physicalQueryBuilder = physicalQueryBuilder;
	}

	public void setPhysicalQueryExecutor(SQLQueryExecutor physicalQueryExecutor) 
	{
		this.physicalQueryExecutor = physicalQueryExecutor;
	}
	
	/**
	 * The physical builder is optional; when it is not injected this throws
	 * "OperationNotSupported" instead of returning null.
	 */
	public QueryBuilder getPhysicalQueryBuilder() throws BeamException
	{
		if (this.physicalQueryBuilder != null)
		{
			return this.physicalQueryBuilder;
		}
		else
		{
			throw new BeamException("OperationNotSupported",
					"CommonQueryService.getPhysicalQueryBuilder");
		}
	}

	/**
	 * Guarded the same way as executePhysicalQuery: without an injected physical executor it
	 * throws "OperationNotSupported".
	 */
	public int executePhysicalNonQuery(String in_strStatement,
			Object... in_oArgs) throws BeamException
	{
		if (physicalQueryExecutor != null)
		{
			return physicalQueryExecutor.executeNonQuery(in_strStatement, in_oArgs);	
		}
		else
		{
			throw new BeamException("OperationNotSupported",
					"CommonQueryService.executePhysicalNonQuery");
		}
	}

	public ResultSet executePhysicalQuery(QueryModel model,
			Object... in_oArgs) throws BeamException
	{
		if (physicalQueryExecutor != null)
		{
			return physicalQueryExecutor.executeQuery(model, in_oArgs);	
		}
		else
		{
			throw new BeamException("OperationNotSupported",
					"CommonQueryService.executePhysicalQuery");
		}
	}

    /**
     * Returns a new instance on every call, and executeQuery depends on that because it destroys
     * each instance after one query. A subclass can override this to supply a different
     * implementation.
     */
    public ExternalDOQueryService getNewExternalDOQueryService()
            throws Exception 
    {
        return new oracle.beam.commonquery.execution.ExternalDOQueryServiceImpl();
    }

    /**
     * Returns null when diagnostics are off, which makes logQueryAndExecutionTime skip the metrics
     * record. Only Modifier instances are cloned; any other modifier, including null, reuses the
     * caller's model object itself. Exceptions are logged at FINE and swallowed, leaving whatever
     * model was built so far, or null.
     */
    private QueryModel getClonedQueryModel(QueryModel model) throws BeamException {

        QueryModel oDiagModel = null;
        if (DIAGNOSTIC_LOGGER.isLoggable()) {
            try {
                IModifier oIModifier = ((QueryModelImpl) model).getModifier();
                IModifier oCloneIModifier = null;

                /* In case of cloning the model for diagnostics,
                 * All IModifier instances should not be cloned, 
                 * Only instance of known Modifiers could be cloned now.
                 */
                if (oIModifier instanceof Modifier) {
                    oCloneIModifier = (IModifier) ((Modifier) oIModifier).clone();
                    oDiagModel = this.queryModelBuilder.createModelFromModifier(oCloneIModifier);

                    // Every parameter is copied so the diagnostic model carries the same values
                    // the query ran with, such as "cql.queryId".
                    for (Map.Entry<String, Object> entry : model.getParameters().entrySet()) {
                        oDiagModel.setParameter(entry.getKey(), entry.getValue());
                    }
                } else {
                    oDiagModel = model;
                }
            } catch (Exception e) {

                if (getLogger().isLoggable(Level.FINE)) {
                    getLogger().log(Level.FINE, "CommonQueryServiceImpl.getClonedQueryModel threw Exception. " 
                            + Log.formatStackTrace());
                }
                
            }
        }
        return oDiagModel;
    }

    /**
     * The FINE message is logged whenever FINE is enabled, but the metrics record needs both
     * diagnostics on and a non-null model. For SQL, the name and subject area come from the
     * modifier and the text from getSQL. For CQL, the text comes from getCQL.
     */
    private void logQueryAndExecutionTime(QueryModel oDiagModel, long elapsedTime, boolean isSQL) throws BeamException {
        
        if (getLogger().isLoggable(Level.FINE))
        {
            getLogger().log(Level.FINE, "Total elapsed time in milliseconds for query generation and its execution/registration: " + elapsedTime);
        }   
        
        if (DIAGNOSTIC_LOGGER.isLoggable() && oDiagModel != null) {
            String strQuery = null;
            String strSubjectArea = null;
            String strQueryName = null;
            IModifier oIModifier = ((QueryModelImpl) oDiagModel).getModifier();
            
            if (isSQL) {
            
                if (oIModifier != null) {
                    strSubjectArea = oIModifier.getSubjectArea();
                    strQueryName = oIModifier.getQueryName();
                }
                strQuery = this.queryBuilder.getSQL(oDiagModel);
                
            } else {
            
                if (oIModifier != null) {
                    strSubjectArea = oIModifier.getSubjectArea();
                }
                strQueryName = (String) oDiagModel.getParameter("cql.queryId");
                
                if (strQueryName == null && oIModifier != null) {
                    // This fallback applies only when no "cql.queryId" parameter is set; a subject
                    // area of "Sales" with query id "q1" gives "Sales.q1".
                    strQueryName = oIModifier.getSubjectArea() + "." + oIModifier.getQueryId();
                }
                strQuery = this.queryBuilder.getCQL(oDiagModel);
            }

            MetricsRecord metricsrecord = new MetricsRecord();
            metricsrecord.addColumn(MetricsMetaData.METRICSCOLUMN.PROJECT, strSubjectArea);
            metricsrecord.addColumn(MetricsMetaData.METRICSCOLUMN.QUERY_NAME, strQueryName);
            metricsrecord.addColumn(MetricsMetaData.METRICSCOLUMN.PAYLOAD, strQuery);
            metricsrecord.addColumn(MetricsMetaData.METRICSCOLUMN.EXECUTION_TIME, elapsedTime);

            String strActionName = "";

            // The action name tells execution timings apart from registration timings in the
            // diagnostic log.
            if (isSQL) {
                strActionName = "QueryExecutionTime";
            } else {
                strActionName = "QueryRegistrationTime";
            }
            DIAGNOSTIC_LOGGER.entering(MetricsMetaData.LAYER.COMMON_QUERY, strActionName, metricsrecord);
         
        }
    }
    
}

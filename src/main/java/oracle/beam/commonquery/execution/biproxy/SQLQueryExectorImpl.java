/*
 * Runs QueryModel-based SQL and plain statements against a StorageEngine, which is obtained from a
 * JNDI name or a DataSource and started in the constructor. executeQuery asks the
 * QueryBuilderImpl, which is built with this executor, for SQL. It then rewrites $[param...]
 * placeholders from the model's Modifier parameters and $[do...] placeholders with dataset IDs
 * from the builder. Finally it runs the result with the modifier's locale set as a storage-engine
 * thread-local. appendStringizedValue formats the substituted values as SQL literals, and the
 * engine itself turns its failures into BeamException.
 */
package oracle.beam.commonquery.execution.biproxy;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import oracle.beam.common.dse.StorageEngine;
import oracle.beam.common.dse.StorageEngineFactory;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.expressions.DBNull;
import oracle.beam.common.expressions.DateTime;
import oracle.beam.common.logging.Log;
import oracle.beam.common.modifier.IModifier;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.commonquery.Connection;
import oracle.beam.commonquery.ConnectionParam;
import oracle.beam.commonquery.QueryBuilder;
import oracle.beam.commonquery.QueryMetaData;
import oracle.beam.commonquery.QueryModel;
import oracle.beam.commonquery.execution.SQLQueryExecutor;
import oracle.beam.commonquery.model.modifier.QueryModelImpl;
import oracle.beam.commonquery.model.modifier.biproxy.QueryBuilderImpl;
import oracle.beam.config.model.SpecialValue;
import oracle.beam.config.model.parameter.Parameter;

public class SQLQueryExectorImpl implements SQLQueryExecutor {
  private static final String BEAM_DATASOURCE = "jdbc/BeamDataSource";
  /**
   * Matches one condition made of a column name, an operator, optional spaces and a placeholder,
   * for example "REGION = $[param(Region)]". The placeholder part of this text is also swapped for
   * a single quoted placeholder to build per-parameter patterns.
   */
  private static final String strParamPattern = "[a-zA-Z0-9_]+\\s*(=|in|IN|>|<|<>)\\s*\\$\\[param(.*?)\\]";
  private static final Logger c_oLogger = Logger.getLogger("oracle.beam.commonquery");
  private QueryBuilder m_oQueryBuilder = null;
  private StorageEngine m_oStorageEngine = null;
  
  public StorageEngine getStorageEngine() {
      return this.m_oStorageEngine;
  }
  
  public QueryBuilder getQueryBuilder() {
      return this.m_oQueryBuilder;
  }

  public SQLQueryExectorImpl() throws BeamException {
    try {
      // The default constructor uses the fixed JNDI name BEAM_DATASOURCE. Any failure in lookup,
      // startup or builder creation is wrapped as StorageEngineInstantiateFailed.
      this.m_oStorageEngine = StorageEngineFactory.getStorageEngine(BEAM_DATASOURCE);
      this.m_oStorageEngine.startup();
      this.m_oQueryBuilder = new QueryBuilderImpl(this);
    } catch (Exception oException) {
      throw new BeamException(oException,
          "StorageEngineInstantiateFailed");
    }
  }
  public SQLQueryExectorImpl(String strJNDIName) throws Exception{
    try {
      this.m_oStorageEngine = StorageEngineFactory.getStorageEngine(strJNDIName);
      this.m_oStorageEngine.startup();
      this.m_oQueryBuilder = new QueryBuilderImpl(this);
    } catch (Exception oException) {
      throw new BeamException(oException, "StorageEngineInstantiateFailed");
    }
  }
  public SQLQueryExectorImpl(DataSource oDataSource) throws Exception{
    try {
      this.m_oStorageEngine = StorageEngineFactory.getStorageEngine(oDataSource);
      this.m_oStorageEngine.startup();
      this.m_oQueryBuilder = new QueryBuilderImpl(this);
    } catch (Exception oException) {
      throw new BeamException(oException, "StorageEngineInstantiateFailed");
    }
  }
  public ResultSet executeQuery(QueryModel in_oQueryModel) throws BeamException {
      // With no positional parameters, the storage engine gets an empty array.
      return executeQuery(in_oQueryModel,new Object[0]);
  }
  
  public ResultSet executeQuery(QueryModel in_oQueryModel,Object...in_oParameters) throws BeamException {
    ResultSet oResultSet = null;
    String strQuery = this.m_oQueryBuilder.getSQL(in_oQueryModel);
    // Placeholders are substituted in the builder's SQL before execution, so the storage engine
    // receives the rewritten text.
    strQuery = buildQueryForParameterizedOpaqueQuery(in_oQueryModel, strQuery);
    // Pass the modifier's locale to the storage engine as a ThreadLocal
    // for the duration of the query.
    QueryModelImpl oQueryModel =  (QueryModelImpl)in_oQueryModel;
    
    // Without a modifier no locale thread-local is set, although the finally block still clears
    // it.
    IModifier oIModifier = oQueryModel.getModifier();
    if (oIModifier != null) {
	    Modifier oModifier = (Modifier)oIModifier;
	    Map<String,Object> oMap = new HashMap<String,Object>();
	    oMap.put("LOCALE",oModifier.getLocale());
	    this.m_oStorageEngine.setThreadLocal(oMap);
    }
    try {
      oResultSet = this.m_oStorageEngine.executeQuery(strQuery, in_oParameters);
    }
    catch (Exception oException) {
    if (c_oLogger.isLoggable(Level.WARNING)) {
        c_oLogger.log(Level.WARNING,
                                       "Exception on Execute Query : " + strQuery);
      }
      // The failing SQL is logged at WARNING, and the engine maps the exception to a
      // BeamException.
      throw this.m_oStorageEngine.getBeamException(oException);
      }
    finally {
      // The thread-local is cleared in finally so the locale does not carry over to later work on
      // this thread, even when the query fails.
      this.m_oStorageEngine.clearThreadLocal();
    }
    return oResultSet;
  }

    private String buildQueryForParameterizedOpaqueQuery(QueryModel in_oQueryModel,
                                                         String in_strQuery) throws BeamException {
        String strQuery = in_strQuery;
        if (strQuery != null) {

            // Replace the opaque query param with query param value from oModifier.
            // Query params are of the format
            // $[param<param-name>]
            // First search for the parameter, and make sure it does exist, only then
            // try fetching the param value from oModifier.
            // Once the pattern is found, the $[param .* ] group is replaced
            // with the value, or the whole condition with 1=1 or IS NULL.
            Pattern oPattern = Pattern.compile(strParamPattern);
            Matcher oMatcher = oPattern.matcher(strQuery);
            // The matcher scans the text as it was before this loop. Since each replaceAll
            // rewrites every occurrence, a repeated placeholder is handled at its first match and
            // later matches change nothing.
            while (oMatcher.find()) {
                String strPattern = oMatcher.group();
                // Pattern.quote makes the placeholder text match literally in the replaceAll calls
                // below.
                String strThisParam = Pattern.quote(strPattern.substring(strPattern.indexOf("$")));
                // "$[param" is 7 characters, so +8 also skips one delimiter, and length-2 drops
                // the closing delimiter and ']': "$[param(Region)]" gives "Region".
                String strParamName =
                    strPattern.substring(strPattern.indexOf("$") + 8, strPattern.length() - 2);
                QueryModelImpl oQueryModel = (QueryModelImpl)in_oQueryModel;
                // Now fetch the value from Modifier
                if (null != oQueryModel.getModifier()) {
                    Modifier oModifier = (Modifier)oQueryModel.getModifier();
                    // Replace the param
                    List<Parameter> oList = oModifier.getParameters();

                    Iterator<Parameter> itList = oList.iterator();
                    while (itList.hasNext()) {
                        Parameter oParam = itList.next();
                        if (null == oParam || null == oParam.getName()) {
                            // Null entries and nameless parameters are skipped; if no parameter
                            // has the placeholder's name, the placeholder stays in the query.
                            continue;
                        }
                        if (strParamName.equals(oParam.getName())) {
                            Object oAttribute = oParam.getValue();
                            // ALL replaces the whole condition with 1=1. The general pattern, with
                            // its placeholder part swapped for this quoted placeholder, matches
                            // "REGION = $[param(Region)]" and yields "1=1".
                            if (SpecialValue.ALL.equals(oAttribute)) {
                            //replace all parameterized value with 1=1 to return all
                            strQuery =
                                    strQuery.replaceAll(strParamPattern.replace("\\$\\[param(.*?)\\]", strThisParam), "1=1");
                            continue;
                            }
                            
                            // NULL or BLANK keeps the column and replaces the operator and
                            // placeholder, so "REGION = $[param(Region)]" becomes "REGION  IS NULL
                            // ".
                            if (SpecialValue.NULL.equals(oAttribute) ||
                                SpecialValue.BLANK.equals(oAttribute)) {
                                strQuery =
                                        strQuery.replaceAll("(=|in|IN|>|<|<>)\\s*" + strThisParam,
                                                            " IS NULL ");
                                continue;
                            }

                            StringBuilder oQuery =
                                new StringBuilder("");
                            try {
                                // Status 1 or 2 means a list held ALL or NULL/BLANK, and the built
                                // text is not used. Otherwise the formatted literal replaces just
                                // the placeholder, and quoteReplacement stops any $ or backslash
                                // in the value from being read as a group reference.
                                int iStatus = appendStringizedValue(oQuery,oAttribute);
                                if(iStatus == 1)
                                    {
                                        strQuery =
                                                strQuery.replaceAll(strParamPattern.replace("\\$\\[param(.*?)\\]", strThisParam), "1=1");
                                } else if(iStatus == 2){
                                        strQuery =
                                                strQuery.replaceAll("(=|in|IN|<|>|<>)\\s*" + strThisParam,
                                                                    " IS NULL ");
                                    } else {
                                        strQuery =
                                                strQuery.replaceAll(strThisParam,
                                                                    Matcher.quoteReplacement(oQuery.toString()));
                                    }
                            } catch (Exception oException) {
                                // Any formatting failure is reported under the
                                // StorageEngineInstantiateFailed key.
                                throw new BeamException(oException,
                                   "StorageEngineInstantiateFailed");
                            }
                        }
                 }
                } else {
                    // Without a modifier, every parameterized condition in the query becomes 1=1
                    // in one pass.
                    strQuery = strQuery.replaceAll(strParamPattern, "1=1");
                }
            }
            //Replace the do, with the dataset name.
            String strDOPattern = "\\$\\[do(.*?)\\]";
            Pattern doPattern = Pattern.compile(strDOPattern);
            Matcher doMatcher = doPattern.matcher(strQuery);
            while (doMatcher.find()) {
                String strPattern = doMatcher.group();
                // "$[do" is 4 characters, so +5 skips one delimiter, and length-2 drops the
                // closing pair: "$[do(Orders)]" gives "Orders".
                String strDataObjectName = strPattern.substring(strPattern.indexOf("$") + 5, strPattern.length() - 2);
                try {
                    // String.replace swaps every literal occurrence for the dataset ID; this
                    // matcher also works on the text as it stood before the loop.
                    String strViewName = this.m_oQueryBuilder.getDatasetID(strDataObjectName);
                    strQuery =
                            strQuery.replace(strPattern, strViewName);
                } catch (Exception oException) {
                    throw new BeamException(oException,
                       "StorageEngineInstantiateFailed");
                }
            }
        }
        return strQuery;
    }

    /**
     * Appends the string representation of the value passed into the buffer. If the value is a string
     * or DateTime, then single quotes are added around the value. If the value passed in is null,
     * then "NULL" is appended.
     *
     * @param oQuery query buffer to append to
     * @param oValue string, DateTime, or anything else with a toString() method, or null
     * @return 1 if a list value contains ALL, 2 if it contains NULL or BLANK, otherwise -1
     */
    private int appendStringizedValue(StringBuilder oQuery, Object oValue) throws Exception {
        // Stays -1 unless a list contains a special value. When a list holds both kinds, the last
        // special value seen decides, so [ALL, NULL] returns 2.
        int iStatus = -1;
        boolean bSpecialValueDefined = false;
        if (oValue instanceof String) {
            oQuery.append("'");
            appendEscapedString(oQuery, (String)oValue);
            oQuery.append("'");
        } else if (oValue instanceof DateTime) {
            oQuery.append("'");
            oQuery.append(oValue.toString());
            oQuery.append("'");
        } else if (oValue == null || DBNull.value.equals(oValue)) {
            oQuery.append("NULL");
        } else if (oValue instanceof Boolean) {
            oQuery.append(((Boolean)oValue).booleanValue() ? "1" : "0");
        } else if (oValue instanceof List) {
            //If the List has null, then replace List with NULL.
            Iterator oIterator = ((List)oValue).iterator();
            Object oListValue = null;
            while (oIterator.hasNext()) {
                oListValue = oIterator.next();
                // This first pass only looks for special values. When one is found the list is not
                // expanded, and the caller does not use the marker text appended here.
                if (SpecialValue.ALL.equals(oListValue)) {
                    oQuery.append("1=1");
                    bSpecialValueDefined = true;
                    iStatus = 1;
                } else if (SpecialValue.NULL.equals(oListValue) ||
                           SpecialValue.BLANK.equals(oListValue)) {
                    oQuery.append(" IS NULL ");
                    bSpecialValueDefined = true;
                    iStatus = 2;
                }
            }
            if (!bSpecialValueDefined) {
                // Without special values the list becomes a parenthesized, comma-separated list of
                // formatted elements: ["A","B"] gives " ('A','B') " and an empty list gives " ()
                // ". The statuses of nested elements are not returned.
                oQuery.append(" (");
                boolean bIsFirstIteration = true;
                Iterator it = ((List)oValue).iterator();
                while (it.hasNext()) {
                    if (!bIsFirstIteration)
                        oQuery.append(",");
                    oValue = it.next();
                    appendStringizedValue(oQuery, oValue);
                    bIsFirstIteration = false;
                }
                oQuery.append(") ");
            }
        } else if (oValue instanceof Date) {
            DateTime dt = new DateTime(((Date)oValue).getTime());
            // java.util.Date values are formatted through DateTime and wrapped in an Oracle
            // TO_DATE call with a matching format mask.
            oQuery.append("TO_DATE('");
            oQuery.append(dt.toString("yyyy-MM-dd HH:mm:ss"));
            oQuery.append("','YYYY-MM-DD HH24:MI:SS')");
        } else {
            // Any other type, such as a number, uses its toString text without quotes.
            oQuery.append(oValue.toString());
        }
        return iStatus;
    }

    private void appendEscapedString(StringBuilder oQuery,
        String strValue) throws Exception {
        // Single quotes are doubled so the value stays one SQL string literal: O'Brien becomes
        // O''Brien.
        oQuery.append(strValue.replaceAll("\'","\'\'"));
    }

    public int executeNonQuery(String in_strStatement,
        Object   ... in_oParameters) throws BeamException {
        int iRC = 0;
        try {
          // Statements go to the engine as given, without placeholder substitution.
          iRC = this.m_oStorageEngine.executeNonQuery(in_strStatement, in_oParameters);
        } catch (Exception oException) {
          throw this.m_oStorageEngine.getBeamException(oException);
        }
        return iRC;
    }

    
    public void setConnectionParams(ConnectionParam in_oConnectionParam) {
      // Only logs a MethodNotImplemented warning; the parameters are not stored.
      if (c_oLogger.isLoggable(Level.WARNING)) {
        c_oLogger.log(Level.WARNING,
                                       Log.formatException(new BeamException("MethodNotImplemented",
          new Serializable[] { "SQLQueryExector.setConnectionParams"})));
      }
    }

    public Connection getConnection() throws BeamException {
      // Always fails, because this executor exposes no Connection.
      throw new BeamException("MethodNotImplemented",
        new Serializable [] { "SQLQueryExector.getConnection" });
    }

    public QueryMetaData getQueryMetadata(QueryModel in_oQueryModel)throws BeamException {
      QueryMetaData oQueryMetaData = null;
      try {
        // Metadata comes from the builder's SQL without the placeholder rewriting that
        // executeQuery applies.
        String strQuery = this.m_oQueryBuilder.getSQL(in_oQueryModel);
        oQueryMetaData = this.m_oStorageEngine.getQueryMetadata(strQuery);
      }
      catch (Exception oException) {
        throw this.m_oStorageEngine.getBeamException(oException);
      }
      return oQueryMetaData;
    }
}

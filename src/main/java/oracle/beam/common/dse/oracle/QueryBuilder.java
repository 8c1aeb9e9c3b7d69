package oracle.beam.common.dse.oracle;

import java.util.logging.Level;

import oracle.beam.common.client.service.persistence.BeamPersistenceClient;
import oracle.beam.common.dse.AGOFunctionHelper;
import oracle.beam.common.dse.Processor;
import oracle.beam.common.expressions.AggregateExpression;
import oracle.beam.common.expressions.AggregateOperations;
import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.DateTime;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FieldID;
import oracle.beam.common.expressions.FunctionExpression;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.common.expressions.Operator;
import oracle.beam.common.model.dataobject.DataObject;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.config.model.dataobject.ExternalDataObject;

/**
 * The Oracle QueryBuilder extends the common QueryBuilder in order to override
 * methods that deal with generating Oracle-specific SQL.
 * <p>
 * Since the Beam query builder generates generic SQL code, a lot of the work
 * this class needs to do is to translate that generic SQL code into
 * Oracle-compatible SQL code.
 * 
 * @see oracle.beam.common.dse.QueryBuilder
 */

public class QueryBuilder extends oracle.beam.common.dse.QueryBuilder {

  /**
   * The QueryBuilder constructor with no arguments is a no-op.
   */

  public QueryBuilder() {
  }

  /**
   * Constructs a new QueryBuilder with a given storage engine.
   * 
   * @param in_oStorageEngine the storage engine to use
   */

  public QueryBuilder(oracle.beam.common.dse.StorageEngine in_oStorageEngine) {
    super(in_oStorageEngine);
  }

  /**
   * DateTime values are written as TO_DATE calls with an explicit format so
   * that Oracle can compare them with DATE columns. All other values are
   * handled by the base class.
   * 
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oValue the value to use in creating the query builder string
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void appendStringizedValue(StringBuilder in_oQueryBuilder,
                                       Object in_oValue)
    throws Exception {
    if (in_oValue instanceof DateTime) {
      in_oQueryBuilder.append("TO_DATE('");
      // The Java pattern and the Oracle mask must describe the same layout: HH matches HH24, and
      // mm matches MI. Fractional seconds are not written.
      in_oQueryBuilder.append(((DateTime)in_oValue).
                              toString("yyyy-MM-dd HH:mm:ss"));
      in_oQueryBuilder.append("','YYYY-MM-DD HH24:MI:SS')");
    } else {
      super.appendStringizedValue(in_oQueryBuilder, in_oValue);
    }
  }

  /**
   * Limits the number of rows returned by wrapping the query in outer queries.
   * <p>
   * For paged modifiers, the inner query is numbered with row_number(), rows
   * before the begin row are filtered out, and ROWNUM limits the result to
   * (end row - begin row) rows. For a top N modifier, ROWNUM limits the result
   * to the first N rows.
   * 
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oModifier the modifier used to modify the query
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void limitNumberOfRowsUsingOuterQuery(StringBuilder in_oQueryBuilder,
                                                  Modifier in_oModifier)
    throws Exception {
    if (in_oModifier.isPaged()) {
      StringBuilder oNewQueryBuilder = new StringBuilder();
      oNewQueryBuilder.append("SELECT oraclebam_qb_outer.* FROM ( ");
      oNewQueryBuilder.append("SELECT oraclebam_qb_mid.* FROM ( ");
      // ORDER BY null gives row_number() no sort of its own, so the numbering follows the order in
      // which the wrapped query delivers its rows.
      oNewQueryBuilder.append("SELECT row_number() OVER(ORDER BY null) as oracleBamQBRownum, oraclebam_qb_inner.* FROM ( ");
      oNewQueryBuilder.append(in_oQueryBuilder);
      oNewQueryBuilder.append(" ) oraclebam_qb_inner ");
      oNewQueryBuilder.append(" ) oraclebam_qb_mid ");
      oNewQueryBuilder.append("WHERE oraclebam_qb_mid.oracleBamQBRownum >= ");
      oNewQueryBuilder.append(in_oModifier.getBeginRowNum());
      oNewQueryBuilder.append(" ) oraclebam_qb_outer ");
      oNewQueryBuilder.append("WHERE rownum <= ");
      // ROWNUM is assigned as rows leave a query block, so a lower bound such as ROWNUM >= 11
      // never matches. The lower bound is therefore applied to the row_number() column one level
      // down, and ROWNUM here only caps the count. With begin 11 and end 21, rows 11 to 20 are
      // kept: 10 rows, with the end row excluded.
      oNewQueryBuilder.append(in_oModifier.getEndRowNum() -
                              in_oModifier.getBeginRowNum());
      oNewQueryBuilder.append(" ");
      // The caller's builder is cleared and refilled rather than replaced, so the caller's
      // reference ends up holding the wrapped query.
      in_oQueryBuilder.setLength(0);
      in_oQueryBuilder.append(oNewQueryBuilder);
    } else if (in_oModifier.getTopN() > 0) {
      StringBuilder oNewQueryBuilder = new StringBuilder();
      oNewQueryBuilder.append("SELECT * FROM ( ");
      oNewQueryBuilder.append(in_oQueryBuilder);
      oNewQueryBuilder.append(" ) ");
      oNewQueryBuilder.append("WHERE ROWNUM <= ");
      oNewQueryBuilder.append(in_oModifier.getTopN());
      oNewQueryBuilder.append(" ");
      in_oQueryBuilder.setLength(0);
      in_oQueryBuilder.append(oNewQueryBuilder);
    }
  } // end QueryBuilder.limitNumberOfRowsUsingOuterQuery

  /**
   * Adds in the name of the function to use. Beam calculated field functions
   * that have a different name in Oracle are mapped to the Oracle function;
   * all others are appended as they are.
   * 
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oFunction a calculated field function
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void appendFunctionName(StringBuilder in_oQueryBuilder,
                                    CalculatedFieldFunction in_oFunction)
    throws Exception {
    switch(in_oFunction) {
      case CEILING:
        in_oQueryBuilder.append("CEIL"); break;
      case LOG10:
        in_oQueryBuilder.append("LOG"); break;
      case IFNULL:
        in_oQueryBuilder.append("NVL"); break;
      case SUBSTRING:
        in_oQueryBuilder.append("SUBSTR"); break;
      case TRIMSTART:
      case TRIMEND:
        in_oQueryBuilder.append("TRIM"); break;
      case YEAR:
      case MONTH: 
      case DAYOFMONTH:
        in_oQueryBuilder.append("EXTRACT"); break;
      case HOUR:
      case MINUTE:
      case SECOND:
      case QUARTER:
      case WEEK:
      case DAYOFYEAR:
      case DAYOFWEEK:
        // This opens two calls but closes neither. The HOUR to DAYOFWEEK suffixes in
        // appendFunctionArguments carry one extra ")" to close TO_CHAR, while DAYNAME and
        // MONTHNAME carry none. The names here and those suffixes must keep their parentheses
        // matched.
        in_oQueryBuilder.append("TO_NUMBER(TO_CHAR"); break;
      case DAYNAME:
      case MONTHNAME:
        in_oQueryBuilder.append("TO_CHAR"); break;
      case AGO:
        in_oQueryBuilder.append("LAG"); break;
      // Functions not listed are written under the enum constant's string form.
      default:
        in_oQueryBuilder.append(in_oFunction); break;
    }
  } // end QueryBuilder.appendFunctionName

  /**
   * Appends the arguments of a function after its name has been appended.
   * Some functions need a prefix before the arguments (for example
   * "LEADING FROM " for trimstart and "TRAILING FROM " for trimend), and the
   * TO_CHAR based functions need a format mask appended after the arguments.
   * <p>
   * Each argument is passed to appendExpression.
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oFunction the function
   * @param in_aExprArguments an array of arguments
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void appendFunctionArguments(StringBuilder in_oQueryBuilder,
                                         CalculatedFieldFunction in_oFunction,
                                         Expression[] in_aExprArguments)
    throws Exception {
    switch(in_oFunction) {
      case LOG10:
        // Oracle's LOG takes the base first, so log10(x) becomes LOG(10, x).
        in_oQueryBuilder.append("10, ");
        break;
      // TRIM takes its side inside the parentheses, for example TRIM(LEADING FROM x).
      case TRIMSTART:
        in_oQueryBuilder.append("LEADING FROM ");
        break;
      case TRIMEND:
        in_oQueryBuilder.append("TRAILING FROM ");
        break;
      // EXTRACT takes its field inside the parentheses, for example EXTRACT(YEAR FROM x).
      case YEAR: 
        in_oQueryBuilder.append("YEAR FROM "); break;
      case MONTH:
        in_oQueryBuilder.append("MONTH FROM "); break;
      case DAYOFMONTH:
        in_oQueryBuilder.append("DAY FROM "); break;
      default:
        break;
    }
    boolean bFirstIteration = true;
    for (int i=0; i < in_aExprArguments.length; i++) {
      if (!bFirstIteration)
        in_oQueryBuilder.append(",");
      appendExpression(in_oQueryBuilder, in_aExprArguments[i]);
      bFirstIteration = false;
    }
    switch(in_oFunction) {
      case HOUR:
        in_oQueryBuilder.append(", 'HH24')"); break;
      case MINUTE:
        in_oQueryBuilder.append(", 'MI')"); break;
      case SECOND:
        in_oQueryBuilder.append(", 'SS')"); break;
      case QUARTER:
        in_oQueryBuilder.append(", 'Q')"); break;
      case WEEK:
        // WW counts weeks from 1 January, not ISO weeks.
        in_oQueryBuilder.append(", 'WW')"); break;
      case DAYOFYEAR:
        // The fm prefix suppresses blank padding and leading zeros.
        in_oQueryBuilder.append(", 'fmDDD')"); break;
      case DAYOFWEEK:
        in_oQueryBuilder.append(", 'fmD')"); break;
      case DAYNAME:
        // Without fm, day and month names are blank-padded to the longest name.
        in_oQueryBuilder.append(", 'fmDay'"); break;
      case MONTHNAME:
        in_oQueryBuilder.append(", 'fmMonth'"); break;
      default:
        break;
    }
  } // end QueryBuilder.appendFunctionArguments

  /**
   * Outputs the SQL code for computing the RANK function as
   * RANK() OVER(ORDER BY &lt;first argument&gt;).
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oFunctionExpression the FunctionExpression
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void appendRankFunction(StringBuilder in_oQueryBuilder,
                                    FunctionExpression in_oFunctionExpression)
    throws Exception {
    // Only the first argument is used; any further arguments are ignored.
    in_oQueryBuilder.append("RANK() OVER(ORDER BY ");
    appendExpression(in_oQueryBuilder,
                     in_oFunctionExpression.getArguments()[0]);
    in_oQueryBuilder.append(")");
  } // end QueryBuilder.appendRankFunction

  /**
   * Outputs LOCALTIMESTAMP for the now function.
   *
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oFunctionExpression the FunctionExpression
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void appendNowFunction(StringBuilder in_oQueryBuilder,
                                   FunctionExpression in_oFunctionExpression)
    throws Exception {
    // LOCALTIMESTAMP is the current time in the session time zone, without a time zone field.
    in_oQueryBuilder.append("LOCALTIMESTAMP");
  } // end appendNowFunction

  /**
   * Oracle has no repeat function, so repeat(str, n) is translated to
   * SUBSTR(RPAD(' ', LENGTH(str) * n + 1, str), 2): a single blank is padded
   * with the string up to the wanted length plus one, and the leading blank is
   * cut off again.
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oFunctionExpression the FunctionExpression
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void appendRepeatFunction(StringBuilder in_oQueryBuilder,
                                      FunctionExpression in_oFunctionExpression)
    throws Exception {
    FunctionExpression oLengthExpression = new FunctionExpression(
      CalculatedFieldFunction.LENGTH,
      new Expression[] { in_oFunctionExpression.getArguments()[0] });
    MathExpression oAmountToPadExpression =
      new MathExpression(oLengthExpression,Operator.MUL,
                         in_oFunctionExpression.getArguments()[1]);
    oAmountToPadExpression = new MathExpression(oAmountToPadExpression,
                                                Operator.ADD,
                                                new ConstantExpression(1));
    // Oracle treats an empty string as NULL, so RPAD cannot start from ''. It pads a one-blank
    // seed instead and cuts that blank off afterwards. For repeat('ab', 3), LENGTH is 2 and 2 * 3
    // + 1 = 7, RPAD gives ' ababab', and SUBSTR(..., 2) gives 'ababab'. With a count of 0 the
    // result is SUBSTR(' ', 2), which is NULL. The first argument is written into the SQL twice.
    in_oQueryBuilder.append("SUBSTR(RPAD(' ', ");
    appendExpression(in_oQueryBuilder, oAmountToPadExpression);
    in_oQueryBuilder.append(", ");
    appendExpression(in_oQueryBuilder,
                     in_oFunctionExpression.getArguments()[0]);
    in_oQueryBuilder.append("), 2)");
  } // end QueryBuilder.appendRepeatFunction

  /**
   * Oracle has no timestampdiff function. The first argument names the
   * interval (SQL_TSI_SECOND ... SQL_TSI_YEAR) and selects an SQL template
   * that computes the difference from the interval between the two time
   * stamps, or from MONTHS_BETWEEN for months, quarters and years. The
   * placeholders in the template are replaced with the second and third
   * arguments.
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oFunctionExpression the FunctionExpression
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void appendTimeStampDiffFunction(StringBuilder in_oQueryBuilder,
                                       FunctionExpression in_oFunctionExpression)
    throws Exception {
    // EXTRACT of DAY, HOUR and MINUTE from an interval returns whole numbers, but SECOND can carry
    // a fraction. That is why only the seconds and weeks templates need TRUNC. One day, 2 hours, 3
    // minutes and 4.5 seconds gives 86400 + 7200 + 180 + 4.5 = 93784.5, truncated to 93784. The
    // subtraction yields an interval only when both operands are TIMESTAMPs.
    StringBuilder oSecondsSQLTemplate = new StringBuilder().
      append("TRUNC (").
      append("EXTRACT (DAY FROM (TIMESTAMP2-TIMESTAMP1))*24*60*60+").
      append("EXTRACT (HOUR FROM (TIMESTAMP2-TIMESTAMP1))*60*60+").
      append("EXTRACT (MINUTE FROM (TIMESTAMP2-TIMESTAMP1))*60+").
      append("EXTRACT (SECOND FROM (TIMESTAMP2-TIMESTAMP1))").
      append(")");
    StringBuilder oMinutesSQLTemplate = new StringBuilder().
      append("EXTRACT (DAY FROM (TIMESTAMP2-TIMESTAMP1))*24*60+").
      append("EXTRACT (HOUR FROM (TIMESTAMP2-TIMESTAMP1))*60+").
      append("EXTRACT (MINUTE FROM (TIMESTAMP2-TIMESTAMP1))");
    StringBuilder oHoursSQLTemplate = new StringBuilder().
      append("EXTRACT (DAY FROM (TIMESTAMP2-TIMESTAMP1))*24+").
      append("EXTRACT (HOUR FROM (TIMESTAMP2-TIMESTAMP1))");
    StringBuilder oDaysSQLTemplate = new StringBuilder().
      append("EXTRACT (DAY FROM (TIMESTAMP2-TIMESTAMP1))");
    StringBuilder oWeeksSQLTemplate = new StringBuilder().
      append("TRUNC (").
      append("EXTRACT (DAY FROM (TIMESTAMP2-TIMESTAMP1))/7").
      append(")");
    StringBuilder oMonthsSQLTemplate = new StringBuilder().
      append("TRUNC (").
      append("MONTHS_BETWEEN (TIMESTAMP2, TIMESTAMP1)").
      append(")");
    // MONTHS_BETWEEN can return a fraction, and TRUNC rounds toward zero. Seven months gives 7 / 3
    // = 2.33, truncated to 2 quarters.
    StringBuilder oQuartersSQLTemplate = new StringBuilder().
      append("TRUNC (").
      append("MONTHS_BETWEEN (TIMESTAMP2, TIMESTAMP1)").
      append("/3)");
    StringBuilder oYearsSQLTemplate = new StringBuilder().
      append("TRUNC (").
      append("MONTHS_BETWEEN (TIMESTAMP2, TIMESTAMP1)").
      append("/12)");
    String strSQLTemplate = "";
    StringBuilder oIntervalExpressionBuilder = new StringBuilder();
    appendExpression(oIntervalExpressionBuilder,
                     in_oFunctionExpression.getArguments()[0]);
    // The interval argument is rendered as SQL and compared as text, ignoring case. It must
    // therefore render as the bare keyword. Any other text leaves the template empty, and only two
    // blanks are appended.
    String strInterval = oIntervalExpressionBuilder.toString().trim();
    if (strInterval.equalsIgnoreCase("SQL_TSI_SECOND"))
      strSQLTemplate = oSecondsSQLTemplate.toString();
    else if (strInterval.equalsIgnoreCase("SQL_TSI_MINUTE"))
      strSQLTemplate = oMinutesSQLTemplate.toString();
    else if (strInterval.equalsIgnoreCase("SQL_TSI_HOUR"))
      strSQLTemplate = oHoursSQLTemplate.toString();
    else if (strInterval.equalsIgnoreCase("SQL_TSI_DAY"))
      strSQLTemplate = oDaysSQLTemplate.toString();
    else if (strInterval.equalsIgnoreCase("SQL_TSI_WEEK"))
      strSQLTemplate = oWeeksSQLTemplate.toString();
    else if (strInterval.equalsIgnoreCase("SQL_TSI_MONTH"))
      strSQLTemplate = oMonthsSQLTemplate.toString();
    else if (strInterval.equalsIgnoreCase("SQL_TSI_QUARTER"))
      strSQLTemplate = oQuartersSQLTemplate.toString();
    else if (strInterval.equalsIgnoreCase("SQL_TSI_YEAR"))
      strSQLTemplate = oYearsSQLTemplate.toString();
    // The third argument fills TIMESTAMP2 and the second fills TIMESTAMP1, so the result is
    // positive when the third argument is later.
    StringBuilder oTimeStamp2ExpressionBuilder = new StringBuilder();
    appendExpression(oTimeStamp2ExpressionBuilder,
                     in_oFunctionExpression.getArguments()[2]);
    StringBuilder oTimeStamp1ExpressionBuilder = new StringBuilder();
    appendExpression(oTimeStamp1ExpressionBuilder,
                     in_oFunctionExpression.getArguments()[1]);
    strSQLTemplate = strSQLTemplate.replace("TIMESTAMP2",
      oTimeStamp2ExpressionBuilder.toString());
    strSQLTemplate = strSQLTemplate.replace("TIMESTAMP1",
      oTimeStamp1ExpressionBuilder.toString());
    in_oQueryBuilder.append(" ").append(strSQLTemplate).append(" ");
  } // end appendTimeStampDiffFunction()

  /**
   * Outputs the percent of total of an expression as
   * RATIO_TO_REPORT(SUM(expression)) OVER().
   * @param in_oQueryBuilder the QueryBuilder
   * @param in_oExpression expression to append to the query
   * @throws Exception if passed an invalid parameter
   */

  @Override
  protected void appendPercentOfTotalExpression(StringBuilder in_oQueryBuilder,
                                                Expression in_oExpression)
    throws Exception {
    // The inner SUM is the per-group aggregate, and the empty OVER() window spans every group.
    // Groups summing to 10 and 30 get 0.25 and 0.75.
    AggregateExpression oSumExpression =
      new AggregateExpression(in_oExpression,AggregateOperations.SUM,null);

    // Note: according to RATIO_TO_REPORT in Oracle
    // ratio = value / SUM(value)
    // where SUM is evaluated over the entire window of the result set
    in_oQueryBuilder.append("RATIO_TO_REPORT(");
    appendExpression(in_oQueryBuilder,oSumExpression);
    in_oQueryBuilder.append(")");
    in_oQueryBuilder.append(" OVER() ");
  } // end appendPercentOfTotalExpression

  @Override
  protected void appendAGOFunctionExpression(StringBuilder in_oQueryBuilder, FunctionExpression in_oFunctionExpression) throws Exception  {
    
    // The helper is registered with the processor before the argument check. The WHERE, GROUP BY,
    // ORDER BY and outer-query hooks therefore find it even when no LAG expression is written.
    AGOFunctionHelper helper = new AGOFunctionHelper();
    helper.setDetails(in_oFunctionExpression);
    Processor processor = getProcessor();
    processor.addPostProcessor(Processor.PostProcessorType.AGO, helper);
    Expression[] aexprArguments = in_oFunctionExpression.getArguments();
    // Argument 0 is the measure, argument 1 is the level expression used for ordering, and
    // argument 2 is the offset. The offset is consumed only by the WHERE condition; LAG always
    // steps back a single row.
    if(aexprArguments != null && aexprArguments.length == 3) { // Make sure function is well formed
      appendFunctionName(in_oQueryBuilder, in_oFunctionExpression.getFunction());
      in_oQueryBuilder.append("(");
      appendExpression(in_oQueryBuilder, aexprArguments[0]);
      in_oQueryBuilder.append(",");
      appendExpression(in_oQueryBuilder, new ConstantExpression(1));
      in_oQueryBuilder.append(")");
      in_oQueryBuilder.append(" OVER ( ");
      // The partition list must be stored on the helper before appendPartitionBy reads it.
      setPartitionByListForAGO(processor.getModifier(), 1, processor.getINumberOfGroups(), helper);
      appendPartitionBy(in_oQueryBuilder, helper);
      in_oQueryBuilder.append(" ORDER BY  ");
      appendExpression(in_oQueryBuilder, aexprArguments[1]);
      in_oQueryBuilder.append(")");
      
    }
    
  } // end appendAGOFunctionExpression

  private void appendPartitionBy(StringBuilder in_oQueryBuilder,
    AGOFunctionHelper agoFunctionHelper) throws Exception {
    if(agoFunctionHelper.isPartitionBYExists()){
      in_oQueryBuilder.append(" PARTITION BY ");
      in_oQueryBuilder.append(agoFunctionHelper.getPartitionBy());
    }
    
  }

  private void appendWhereConditionForAGO(StringBuilder in_oQueryBuilder, FunctionExpression exp, AGOFunctionHelper agoFunctionHelper) throws Exception {
    
      // The rows are limited to the current period and the period the offset points back to. For
      // MONTH with offset 1, that is the current month and the month before. The LAG row then
      // holds the earlier period's value.
      FunctionExpression leftExpression  = (FunctionExpression) exp.getArguments()[1];
      agoFunctionHelper.setFunction(leftExpression.getFunction());
      StringBuilder builder = agoFunctionHelper.getStringBuilder();
      appendExpression(builder, leftExpression.getArguments()[0]);
      String dateColumn = builder.toString();
      // Removes one double quote at each end of the rendered column, so that the bare name is
      // passed to appendDbObjectName.
      dateColumn = dateColumn.replaceAll("^\"|\"$", "");
      in_oQueryBuilder.append(getDateExpression(dateColumn, leftExpression.getFunction()));
      in_oQueryBuilder.append(" IN ");
      in_oQueryBuilder.append("( ");
      builder = agoFunctionHelper.getStringBuilder();
      appendExpression(builder, exp.getArguments()[2]);
      appendValueExpressionForAGO(in_oQueryBuilder, leftExpression.getFunction(), builder.toString());
      in_oQueryBuilder.append(")");
     
  }

  /**
   * The masks here must match those in getDateExpression for the same function; otherwise the IN
   * list matches nothing. Functions not listed append nothing, leaving an empty list.
   */
  private void appendValueExpressionForAGO( StringBuilder in_oQueryBuilder, CalculatedFieldFunction eFunction, String offset) {
    
    switch(eFunction) {
    
    case YEAR: in_oQueryBuilder.append("to_char(SYSDATE,'YYYY')");
               in_oQueryBuilder.append(","); 
               in_oQueryBuilder.append("to_char(SYSDATE - INTERVAL '" + offset + "' YEAR,'YYYY')"); break;
               
    case MONTH: in_oQueryBuilder.append("to_char(SYSDATE,'MON-YYYY')"); 
                in_oQueryBuilder.append(","); 
                in_oQueryBuilder.append("to_char(ADD_MONTHS(SYSDATE,-" + offset + "),'MON-YYYY')"); break;
               
    case DAYOFMONTH: in_oQueryBuilder.append("to_char(SYSDATE, 'DD-MM-YYYY')");
                     in_oQueryBuilder.append(","); 
                     in_oQueryBuilder.append("to_char(SYSDATE-" + offset + ", 'DD-MM-YYYY')"); break;
    case HOUR: in_oQueryBuilder.append("to_char(SYSDATE, 'HH24-DD-MM-YYYY')");
               in_oQueryBuilder.append(","); 
               in_oQueryBuilder.append("to_char(SYSDATE - INTERVAL '"+ offset +"' HOUR,'HH24-DD-MM-YYYY')"); break;
    case QUARTER: in_oQueryBuilder.append("to_char(SYSDATE,'Q-YYYY')"); 
                  in_oQueryBuilder.append(","); 
                  // A quarter is stepped back as 3 months per offset, and a week as 7 days per
                  // offset.
                  in_oQueryBuilder.append("to_char(ADD_MONTHS(SYSDATE,-(3 *"+offset+")),'Q-YYYY')"); break;
    case WEEK: in_oQueryBuilder.append("to_char(SYSDATE, 'WW-YYYY')"); 
               in_oQueryBuilder.append(","); 
               in_oQueryBuilder.append("to_char(SYSDATE-(7*"+offset+"), 'WW-YYYY')"); break;
    default: break;
               
  }
    
  }
  
  private String getDateExpression(String dateColumn, CalculatedFieldFunction eFunction) throws Exception {
    StringBuilder oBuilder= new StringBuilder();
    oBuilder.append("to_char(");
    appendDbObjectName(oBuilder, dateColumn);
    String fromExpression = dateColumn;
    // For functions not listed, the column name is returned unformatted.
    switch(eFunction) {
    
    case YEAR: fromExpression= oBuilder.toString() + ",'YYYY')"; break;
               
    case MONTH: fromExpression= oBuilder.toString() + ",'MON-YYYY')";break;
               
    case DAYOFMONTH: fromExpression= oBuilder.toString() + ", 'DD-MM-YYYY')";break;
    case HOUR: fromExpression= oBuilder.toString() + ", 'HH24-DD-MM-YYYY')";break;       
    case QUARTER: fromExpression= oBuilder.toString() + ",'Q-YYYY')"; break;
    case WEEK: fromExpression= oBuilder.toString() + ", 'WW-YYYY')";break;
    default: break;
               
  }
    return fromExpression;
  }

  private void appendSubQueryValueExpressionForAGO(StringBuilder in_oQueryBuilder, CalculatedFieldFunction eFunction) {
    
    switch(eFunction) {
    
    case YEAR: in_oQueryBuilder.append("EXTRACT (YEAR FROM SYSDATE)"); break;
               
    case MONTH: in_oQueryBuilder.append("EXTRACT (MONTH FROM SYSDATE)"); break;
               
    case DAYOFMONTH: in_oQueryBuilder.append("EXTRACT (DAY FROM SYSDATE)"); break;
    case HOUR: in_oQueryBuilder.append("TO_NUMBER(TO_CHAR(SYSDATE, 'HH24'))"); break;
    case QUARTER: in_oQueryBuilder.append("TO_NUMBER(TO_CHAR(SYSDATE, 'Q'))"); break;
    case WEEK: in_oQueryBuilder.append("TO_NUMBER(TO_CHAR(SYSDATE, 'WW'))"); break;
    default: break;
               
  }
    
  }

  private void appendWhereClauseForAGO(StringBuilder in_oQueryBuilder, AGOFunctionHelper agoFunctionHelper,
    Processor processor) throws Exception {
    // The processor records whether a WHERE keyword has been written, so the AGO condition joins
    // the base conditions with AND instead of opening a second WHERE.
    if (!processor.isWhereExists()) {
      in_oQueryBuilder.append(" WHERE ");
      processor.setWhereExists(true);
    } else {
      in_oQueryBuilder.append(" AND ");

    }

    FunctionExpression exp = agoFunctionHelper.getAgoFunctionExpression();
    appendWhereConditionForAGO(in_oQueryBuilder, exp, agoFunctionHelper);
    
  }

  private void appendGroupByForAGO(StringBuilder in_oQueryBuilder, AGOFunctionHelper agoFunctionHelper,
    Processor processor) throws Exception {
    // The processor flag decides between opening GROUP BY and extending the existing list with a
    // comma.
    if(!processor.isGroupByExists()) {
      in_oQueryBuilder.append(" GROUP BY ");
      processor.setGroupByExists(true);
    }
    else {
      in_oQueryBuilder.append(" , ");
    }
    FunctionExpression exp = agoFunctionHelper.getAgoFunctionExpression();
    appendExpression(in_oQueryBuilder, exp.getArguments()[1]);
    
  }
  
  private void appendOrderByForAGO(StringBuilder in_oQueryBuilder, AGOFunctionHelper agoFunctionHelper,
    Processor processor) throws Exception {
    // Works the same way as the GROUP BY flag, but for ORDER BY.
    if(!processor.isOrderByExists()) {
      in_oQueryBuilder.append(" ORDER BY ");
      processor.setOrderByExists(true);
    }
    else {
      in_oQueryBuilder.append(" , ");
    }
    FunctionExpression exp = agoFunctionHelper.getAgoFunctionExpression();
    appendExpression(in_oQueryBuilder, exp .getArguments()[1]);
    
  }

  private void appendMeasureAndLevelColumnInColumnListForAGO(StringBuilder in_oQueryBuilder,
    AGOFunctionHelper agoFunctionHelper) throws Exception {
    FunctionExpression exp = agoFunctionHelper.getAgoFunctionExpression();
    in_oQueryBuilder.append(" , ");
    appendExpression(in_oQueryBuilder, exp.getArguments()[1]);
    in_oQueryBuilder.append(" AS ");
    // The level argument must be a FunctionExpression whose first argument is a FieldID. Anything
    // else fails with a ClassCastException.
    FunctionExpression levelExpression  = (FunctionExpression) exp.getArguments()[1];
    // The alias is the function name, an underscore and the column, for example MONTH_ followed by
    // the column's SQL text. It is stored on the helper because appendSubQuery filters on it, so
    // postProcessingForAggregates must run before postProcessing.
    String alias = levelExpression.getFunction().name()+"_" +((FieldID) levelExpression.getArguments()[0]).toSQLString();
    agoFunctionHelper.setSubQueryLimitColumn(alias);
    appendDbAliasName(in_oQueryBuilder, alias);
    
    
  }

  private void setPartitionByListForAGO(Modifier md, int iStart, int iNumberOfGroups,
    AGOFunctionHelper agoFunctionHelper) throws Exception {
    StringBuilder builder = agoFunctionHelper.getStringBuilder();
    appendGroupingList(builder, md.getGroupInfo(), md, 1, iNumberOfGroups, false, false);
    String partition = builder.toString();
    agoFunctionHelper.setPartitionBy(partition);
    
  }

  @Override
  protected void postProcessingForAggregates(Processor in_oProcessor,
    StringBuilder in_oQueryBuilder) throws Exception {
    AGOFunctionHelper agoFunctionHelper = getHelper(in_oProcessor);
    if(agoFunctionHelper != null) {
      appendMeasureAndLevelColumnInColumnListForAGO(in_oQueryBuilder, agoFunctionHelper);
    }
  }

  @Override
  protected void postProcessingForWhere(Processor in_oProcessor,
    StringBuilder in_oQueryBuilder)  throws Exception {
    // The base conditions are written first, so the AGO condition always comes after them.
    super.postProcessingForWhere(in_oProcessor, in_oQueryBuilder);
    AGOFunctionHelper agoFunctionHelper = getHelper(in_oProcessor);
    if(agoFunctionHelper != null) {
      appendWhereClauseForAGO(in_oQueryBuilder, agoFunctionHelper, in_oProcessor);
    }
  }

  @Override
  protected void postProcessingForGroupBy(Processor in_oProcessor,
    StringBuilder in_oQueryBuilder) throws Exception {
    AGOFunctionHelper agoFunctionHelper = getHelper(in_oProcessor);
    if(agoFunctionHelper != null) {
      appendGroupByForAGO(in_oQueryBuilder, agoFunctionHelper, in_oProcessor);
    }
  }

  @Override
  protected void postProcessingForOrderBy(Processor in_oProcessor,
    StringBuilder in_oQueryBuilder)  throws Exception{
    AGOFunctionHelper agoFunctionHelper = getHelper(in_oProcessor);
    if(agoFunctionHelper != null) {
      appendOrderByForAGO(in_oQueryBuilder, agoFunctionHelper, in_oProcessor);
    }
  }

  @Override
  protected void postProcessing(Processor in_oProcessor,
    StringBuilder in_oQueryBuilder) throws Exception {
    // The base post-processing runs before the outer wrap, so everything it appends ends up inside
    // the subquery.
    super.postProcessing(in_oProcessor, in_oQueryBuilder);
    AGOFunctionHelper agoFunctionHelper = getHelper(in_oProcessor);
    if(agoFunctionHelper != null) {
      appendSubQuery(in_oQueryBuilder, agoFunctionHelper);
    }
  }

  private AGOFunctionHelper getHelper(Processor in_oProcessor) {
    // A null processor yields null, and each hook then writes nothing.
    return in_oProcessor != null ? (AGOFunctionHelper) in_oProcessor.getPostProcessorByType(Processor.PostProcessorType.AGO.name()) :  null;
  }

  /**
   * The whole query is wrapped, and only rows whose level column equals the current period number
   * of SYSDATE are kept. This is the row whose LAG value belongs to the earlier period.
   */
  private void appendSubQuery(StringBuilder in_oQueryBuilder, AGOFunctionHelper agoFunctionHelper) throws Exception {
    // Inserting at position 0 keeps the caller's builder, so the wrapped text is returned through
    // it.
    in_oQueryBuilder.insert(0, "SELECT * FROM ( ");
    in_oQueryBuilder.append(" ) ");
    in_oQueryBuilder.append(" WHERE ");
    appendDbAliasName(in_oQueryBuilder, agoFunctionHelper.getSubQueryLimitColumn());
    in_oQueryBuilder.append(" = ");
    appendSubQueryValueExpressionForAGO(in_oQueryBuilder, agoFunctionHelper.getFunction());
    
  }
  
  /**
   * Each builder instance creates its own persistence client when it is constructed.
   */
  private BeamPersistenceClient m_oPersistenceClient =
    new BeamPersistenceClient();

  /**
   * Constructs the statement for deleting all data of an external data object
   * in the form of a single string.
   * 
   * @param in_oExternalDataObject the external data object to delete
   * @return the SQL statement constructed
   * @throws Exception if underlying method calls encounter an error
   */
  @Override
  public String constructDeleteStatement(ExternalDataObject in_oExternalDataObject) throws Exception {
    String strStatement = null;
    StringBuilder oStringBuilder = new StringBuilder(1024);
    // get the data object (for the table names)
    DataObject oDataObject =
      m_oPersistenceClient.getEjbSession().
      getDataObjectByName(in_oExternalDataObject.getName());
    // construct the delete statement
    oStringBuilder.append("TRUNCATE TABLE ");
    oStringBuilder.append(oDataObject.getFlexTableName());
    strStatement = oStringBuilder.toString();
    
    // The check avoids building the message string when FINE logging is off.
    if (getLogger().isLoggable(Level.FINE)) {
      getLogger().log(Level.FINE,"SQL STATEMENT RETURNED: " + strStatement);
    }
    return strStatement;
  } // end QueryBuilder.constructDeleteStatement
  
} // end QueryBuilder

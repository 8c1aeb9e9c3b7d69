/*
 * Specializes the common SQL text generator for the Spark storage engine by overriding the hooks
 * that write literals, names, functions and operators into a shared StringBuilder. The base class
 * drives generation and calls these hooks. Most of them render nested sub-expressions by calling
 * back into appendExpression, so the text written for one node contains the text of its children.
 * Date-part functions are split across two hooks: appendFunctionName writes date_format, and
 * appendFunctionArguments adds a leading part keyword or a trailing format pattern around the
 * argument list. Row limiting rewrites the whole query text in place, inside an outer SELECT.
 */
package oracle.beam.common.dse.spark;

import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.CaseExpression;
import oracle.beam.common.expressions.DateTime;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FunctionExpression;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.common.modifier.Modifier;

/**
 * Declares no fields of its own, so all state lives in the base class;
 * StorageEngine.getQueryBuilder creates one per call.
 */
public class QueryBuilder extends oracle.beam.common.dse.QueryBuilder {
    // ===========================================================================
    // Public Methods
    // ===========================================================================

    public QueryBuilder() {
    }

    /**
     * Binds the builder to an engine through the base constructor; this is the form
     * StorageEngine.getQueryBuilder uses.
     */
    public QueryBuilder(oracle.beam.common.dse.StorageEngine in_oStorageEngine) {
        super(in_oStorageEngine);
    }

    // ===========================================================================
    // Protected Methods
    // ===========================================================================

    /**
     * Appends a CAST expression for DATETIME values; other values use the default behavior.
     */
    @Override
    protected void appendStringizedValue(StringBuilder oQueryBuilder, Object oValue) throws Exception {
        // Only DateTime values take this branch, formatted with the fixed yyyy-MM-dd HH:mm:ss
        // pattern inside a quoted CAST. A null value fails instanceof and goes to the base class
        // like every other non-DateTime value.
        if (oValue instanceof DateTime) {
            // append DATETIME conversion expression
            oQueryBuilder.append("CAST ('");
            oQueryBuilder.append(((DateTime) oValue).toString("yyyy-MM-dd HH:mm:ss"));
            oQueryBuilder.append("' as DATETIME)");
        } else {
            // reset to default behavior
            super.appendStringizedValue(oQueryBuilder, oValue);
        }
    }

    @Override
    protected void limitNumberOfRowsUsingOuterQuery(StringBuilder oQueryBuilder, Modifier oModifier) throws Exception {
        // A top-N of zero or less leaves the query untouched, so a non-positive value means no
        // limit.
        if (oModifier.getTopN() > 0) {
            // The wrapped text is built in a separate builder and then copied back over the
            // caller's builder, because the caller keeps its reference to oQueryBuilder and reads
            // the rewritten query from it. For a top-N of 10 and inner query Q, the result is
            // SELECT * FROM (Q), then whatever appendTableAlias writes for ALIAS1, then LIMIT 10.
            StringBuilder oNewQueryBuilder = new StringBuilder();
            oNewQueryBuilder.append("SELECT * FROM (");
            oNewQueryBuilder.append(oQueryBuilder);
            oNewQueryBuilder.append(")");
            // The trailing space in the alias argument is the only separator this method writes
            // before LIMIT.
            appendTableAlias(oNewQueryBuilder, "ALIAS1 ");
            oNewQueryBuilder.append("LIMIT ");
            oNewQueryBuilder.append(oModifier.getTopN());
            // Clearing happens only after the original text has been copied into the new builder;
            // clearing first would lose the inner query.
            oQueryBuilder.setLength(0);
            oQueryBuilder.append(oNewQueryBuilder);
        }
    }

    /**
     * The null check on getProcessor() comes first, so the later calls are short-circuited when no
     * processor is set. Internal names are never translated, even for an external fact data
     * object.
     */
    @Override
    protected void appendDbObjectName(StringBuilder oQueryBuilder, String strName) throws Exception {
        //for an external fact data object, use the external column name
        if (getProcessor() != null && getProcessor().isExternalFactDO() && !isDbInternalName(
                strName)) {
            strName = getProcessor().getExternalColumnName(strName);
        }

        oQueryBuilder.append(strName);
    }

    /**
     * Table names are written exactly as given, with no quoting or translation, unlike column
     * names, which may be swapped for external names.
     */
    @Override
    protected void appendDbTableName(StringBuilder oQueryBuilder, String strName) throws Exception {
        oQueryBuilder.append(strName);
    }

    /**
     * The function's arguments are ignored; the current time is always written as LOCALTIMESTAMP.
     */
    @Override
    protected void appendNowFunction(StringBuilder oQueryBuilder,
                                     FunctionExpression oFunctionExpression) throws Exception {
        oQueryBuilder.append("LOCALTIMESTAMP");
    }

    @Override
    protected void appendFunctionName(StringBuilder oQueryBuilder, CalculatedFieldFunction eFunction) throws Exception {
        // Only the name is written here; the argument hook decides which date part a date_format
        // call extracts.
        switch (eFunction) {
            case CONCAT:
                // CONCAT becomes an infix plus with surrounding spaces rather than a function
                // name.
                oQueryBuilder.append(" + ");
                break;
            case LOG10:
                oQueryBuilder.append("LOG10");
                break;
            case LENGTH:
                oQueryBuilder.append("LEN");
                break;
            case REPEAT:
                oQueryBuilder.append("REPEAT");
                break;
            case CEILING:
                oQueryBuilder.append("CEILING");
                break;
            case IFNULL:
                oQueryBuilder.append("ISNULL");
                break;
            case SUBSTRING:
                oQueryBuilder.append("SUBSTRING");
                break;
            case TRIMEND:
                oQueryBuilder.append("RTRIM");
                break;
            case TRIMSTART:
                oQueryBuilder.append("LTRIM");
                break;
            case DATEADD:
                oQueryBuilder.append("DATE_ADD");
                break;
            case YEAR:
            case DAYOFMONTH:
            case HOUR:
            case MINUTE:
            case SECOND:
            case QUARTER:
            case DAYOFYEAR:
            case DAYOFWEEK:
            case MONTH:
            case DAYNAME:
            case WEEK:
                oQueryBuilder.append("date_format");
                break;
            case MONTHNAME:
                oQueryBuilder.append("date_format");
                break;

            // Any other function is written as the enum constant's string form, so that text must
            // already be a valid SQL function name.
            default:
                oQueryBuilder.append(eFunction);
        } // end switch
    }

    @Override
    protected void appendFunctionArguments(StringBuilder oQueryBuilder, CalculatedFieldFunction eFunction,
                                           Expression[] aexprArguments) throws Exception {

        // YEAR, DAYOFMONTH, HOUR, MINUTE, SECOND, QUARTER and MONTH take their part keyword and a
        // comma before the first argument. DAYOFYEAR, DAYOFWEEK, DAYNAME and MONTHNAME write
        // nothing here, because they take a pattern after the arguments.
        switch (eFunction) {

            case YEAR:
                oQueryBuilder.append("year, ");
                break;
            case DAYOFMONTH:
                oQueryBuilder.append("day, ");
                break;
            case HOUR:
                oQueryBuilder.append("hour, ");
                break;
            case MINUTE:
                oQueryBuilder.append("minute, ");
                break;
            case SECOND:
                oQueryBuilder.append("second, ");
                break;
            case QUARTER:
                oQueryBuilder.append("quarter, ");
                break;
            case DAYOFYEAR:
                break;
            case DAYOFWEEK:
                break;
            case MONTH:
                oQueryBuilder.append("month, ");
                break;
            case DAYNAME:
                break;
            case MONTHNAME:
                break;

            default:
        } // end switch

        // Arguments are rendered recursively and separated by commas. An empty argument array
        // writes nothing, leaving only any prefix or suffix. For MONTH over a column c the text is
        // month, c, and for DAYNAME it is c, 'EEEE'.
        boolean bFirstIteration = true;
        for (int i = 0; i < aexprArguments.length; i++) {
            if (!bFirstIteration) {
                oQueryBuilder.append(",");
            }
            appendExpression(oQueryBuilder, aexprArguments[i]);
            bFirstIteration = false;
        } // end for

        // A quoted format pattern is added after the last argument for the four pattern-style
        // functions; REPEAT, like the default, adds nothing.
        switch (eFunction) {
             case REPEAT:
                break;

            case DAYOFYEAR:
                oQueryBuilder.append(", 'D'");
                break;
             case DAYOFWEEK:
                oQueryBuilder.append(", 'F'");
                break;

            case DAYNAME:
                oQueryBuilder.append(", 'EEEE'");
                break;

            case MONTHNAME:
                oQueryBuilder.append(", 'MMMM'");
                break;

            default:
        } // end switch

    }

    /**
     * Arguments are read by position: index 0 is the unit, index 1 the start and index 2 the end,
     * so at least three arguments must be present.
     */
    @Override
    protected void appendTimeStampDiffFunction(StringBuilder oQueryBuilder,
                                                FunctionExpression oFunctionExpression) throws Exception {
        // Every unit template is built on each call, though only one is used. Seconds, minutes and
        // hours are composed from the d, H, m and s parts of TIMESTAMP2-TIMESTAMP1; for seconds
        // that is d*24*60*60 + H*60*60 + m*60 + s, truncated.
        StringBuilder oSecondsSQLTemplate =
                new StringBuilder().append("TRUNC (").append("date_format((TIMESTAMP2-TIMESTAMP1),d)*24*60*60+").append(
                        "date_format((TIMESTAMP2-TIMESTAMP1),H)*60*60+").append(
                        "date_format((TIMESTAMP2-TIMESTAMP1),m)*60+").append("date_format((TIMESTAMP2-TIMESTAMP1),s)").append(
                        ")");

        StringBuilder oMinutesSQLTemplate =
                new StringBuilder().append("date_format((TIMESTAMP2-TIMESTAMP1),d)*24*60+").append(
                        "date_format((TIMESTAMP2-TIMESTAMP1),H)*60+").append("date_format((TIMESTAMP2-TIMESTAMP1),m)");
        StringBuilder oHoursSQLTemplate =
                new StringBuilder().append("date_format((TIMESTAMP2-TIMESTAMP1),d)*24+").append(
                        "date_format((TIMESTAMP2-TIMESTAMP1),H)");

        StringBuilder oDaysSQLTemplate = new StringBuilder().append("date_format((TIMESTAMP2-TIMESTAMP1),d)");

        StringBuilder oWeeksSQLTemplate = new StringBuilder().append("TRUNC (").append(
                "date_format((TIMESTAMP2-TIMESTAMP1),d)/7").append(")");

        // Months, quarters and years use MONTHS_BETWEEN instead, divided by 3 or 12 before
        // truncation, so a 7-month gap is written as TRUNC of 7/3 quarters.
        StringBuilder oMonthsSQLTemplate = new StringBuilder().append("TRUNC (").append(
                "MONTHS_BETWEEN (TIMESTAMP2, TIMESTAMP1)").append(")");

        StringBuilder oQuartersSQLTemplate = new StringBuilder().append("TRUNC (").append(
                "MONTHS_BETWEEN (TIMESTAMP2, TIMESTAMP1)").append("/3)");

        StringBuilder oYearsSQLTemplate = new StringBuilder().append("TRUNC (").append(
                "MONTHS_BETWEEN (TIMESTAMP2, TIMESTAMP1)").append("/12)");

        String strSQLTemplate = "";
        StringBuilder oIntervalExpressionBuilder = new StringBuilder();
        // The unit argument is rendered into its own builder, trimmed and compared
        // case-insensitively with the SQL_TSI_ names. If none matches, the template stays empty
        // and only two spaces are appended.
        appendExpression(oIntervalExpressionBuilder, oFunctionExpression.getArguments()[0]);
        String strInterval = oIntervalExpressionBuilder.toString().trim();
        if (strInterval.equalsIgnoreCase("SQL_TSI_SECOND")) {
            strSQLTemplate = oSecondsSQLTemplate.toString();
        } else if (strInterval.equalsIgnoreCase("SQL_TSI_MINUTE")) {
            strSQLTemplate = oMinutesSQLTemplate.toString();
        } else if (strInterval.equalsIgnoreCase("SQL_TSI_HOUR")) {
            strSQLTemplate = oHoursSQLTemplate.toString();
        } else if (strInterval.equalsIgnoreCase("SQL_TSI_DAY")) {
            strSQLTemplate = oDaysSQLTemplate.toString();
        } else if (strInterval.equalsIgnoreCase("SQL_TSI_WEEK")) {
            strSQLTemplate = oWeeksSQLTemplate.toString();
        } else if (strInterval.equalsIgnoreCase("SQL_TSI_MONTH")) {
            strSQLTemplate = oMonthsSQLTemplate.toString();
        } else if (strInterval.equalsIgnoreCase("SQL_TSI_QUARTER")) {
            strSQLTemplate = oQuartersSQLTemplate.toString();
        } else if (strInterval.equalsIgnoreCase("SQL_TSI_YEAR")) {
            strSQLTemplate = oYearsSQLTemplate.toString();
        }
        // End and start are rendered separately and substituted for the TIMESTAMP2 and TIMESTAMP1
        // placeholders. For SQL_TSI_DAY with start a and end b, the output is
        // date_format((b-a),d), padded with a space on each side.
        StringBuilder oTimeStamp2ExpressionBuilder = new StringBuilder();
        appendExpression(oTimeStamp2ExpressionBuilder, oFunctionExpression.getArguments()[2]);
        StringBuilder oTimeStamp1ExpressionBuilder = new StringBuilder();
        appendExpression(oTimeStamp1ExpressionBuilder, oFunctionExpression.getArguments()[1]);
        strSQLTemplate = strSQLTemplate.replace("TIMESTAMP2", oTimeStamp2ExpressionBuilder.toString());
        strSQLTemplate = strSQLTemplate.replace("TIMESTAMP1", oTimeStamp1ExpressionBuilder.toString());
        oQueryBuilder.append(" ").append(strSQLTemplate).append(" ");
    }

    /**
     * Only the first argument is used, as the ordering of a window with no partitioning.
     */
    @Override
    protected void appendRankFunction(StringBuilder oQueryBuilder,
                                      FunctionExpression oFunctionExpression) throws Exception {
        oQueryBuilder.append("RANK() OVER(ORDER BY ");
        appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[0]);
        oQueryBuilder.append(")");
    }

    /**
     * Float and Double operands are cast to DECIMAL before the % operator, and other types are
     * written as they are. For a Double column x modulo the integer 3, the output is ( CAST (x AS
     * DECIMAL)  %  3).
     */
    @Override
    protected void appendModExpression(StringBuilder oQueryBuilder, Expression oLeftOperand,
                                       Expression oRightOperand) throws Exception {
        // If it is a case expression we need to check the column expression
        // and not the case expression type.
        boolean bIsCastRequiredForLeftOperand = false;
        boolean bIsCastRequiredForRightOperand = false;

        if (oLeftOperand instanceof CaseExpression) {
            CaseExpression oCaseExpression = (CaseExpression) oLeftOperand;
            if ((oCaseExpression.getColumn().getResultType() == Float.class) ||
                (oCaseExpression.getColumn().getResultType() == Double.class)) {
                bIsCastRequiredForLeftOperand = true;
            }
        } else if ((oLeftOperand.getResultType() == Float.class) ||
                   (oLeftOperand.getResultType() == Double.class)) {
            bIsCastRequiredForLeftOperand = true;
        }

        if (oRightOperand instanceof CaseExpression) {
            CaseExpression oCaseExpression = (CaseExpression) oRightOperand;
            if ((oCaseExpression.getColumn().getResultType() == Float.class) ||
                (oCaseExpression.getColumn().getResultType() == Double.class)) {
                bIsCastRequiredForRightOperand = true;
            }
        } else if ((oRightOperand.getResultType() == Float.class) ||
                   (oRightOperand.getResultType() == Double.class)) {
            bIsCastRequiredForRightOperand = true;
        }
        // The whole operation is parenthesized so it acts as a single operand inside any enclosing
        // expression.
        oQueryBuilder.append("(");

        if (bIsCastRequiredForLeftOperand) {
            oQueryBuilder.append(" CAST (");
            appendExpression(oQueryBuilder, oLeftOperand);
            oQueryBuilder.append(" AS DECIMAL) ");
        } else {
            appendExpression(oQueryBuilder, oLeftOperand);
        }

        oQueryBuilder.append(" %  ");
        if (bIsCastRequiredForRightOperand) {
            oQueryBuilder.append(" CAST (");
            appendExpression(oQueryBuilder, oRightOperand);
            oQueryBuilder.append(" AS DECIMAL) ");
        } else {
            appendExpression(oQueryBuilder, oRightOperand);
        }
        oQueryBuilder.append(")");

    }

    /**
     * The right operand is passed before the left, so a MathExpression a - b is written as
     * DATEDIFF(s, b , a ) with unit s.
     */
    @Override
    protected void appendDateTimeMathExpression(StringBuilder oQueryBuilder,
                                                MathExpression oMathExpression) throws Exception {
        oQueryBuilder.append("DATEDIFF(");
        oQueryBuilder.append("s");
        oQueryBuilder.append(", ");
        appendExpression(oQueryBuilder, oMathExpression.getRightOperand());
        oQueryBuilder.append(" , ");
        appendExpression(oQueryBuilder, oMathExpression.getLeftOperand());
        oQueryBuilder.append(" )");

    }

}

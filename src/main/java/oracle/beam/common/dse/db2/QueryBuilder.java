/*
 * Specializes the shared SQL generator for DB2: it overrides how literals, row limits, function
 * names and argument lists are written, and adds helpers for the DB2 forms of NOW, date
 * arithmetic, LOG10, MOD, division and CONCAT. Every method appends to the caller's StringBuilder
 * and recurses through appendExpression for sub-expressions, so the text comes out in call order.
 * The only state is two static unit-name tables, which appendDateAddFunction reads.
 */
package oracle.beam.common.dse.db2;

import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.DateTime;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FunctionExpression;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.common.expressions.Operator;
import oracle.beam.common.modifier.Modifier;

public class QueryBuilder extends oracle.beam.common.dse.QueryBuilder {

    /**
     * Unit keywords for DATEADD calls that do not have nine arguments: argument i (1 to 6) is
     * followed by name i-1, so the order is years, months, days, hours, minutes, seconds.
     */
    private static final String[] c_strTimestampElementNames = {"YEAR","MONTH" , "DAY","HOUR","MINUTE", "SECOND"};
    // DATEADD(date, years, quarters, months, weeks, days, hours, minutes, seconds): quarters in months, weeks in days
    private static final String[] c_strNineArgumentElementNames = {"YEAR", "MONTH", "MONTH", "DAY", "DAY", "HOUR", "MINUTE", "SECOND"};

    public QueryBuilder() {
        super();
    }

    public QueryBuilder(oracle.beam.common.dse.StorageEngine in_oStorageEngine) {
        super(in_oStorageEngine);
    }

    @Override
    protected void appendStringizedValue(StringBuilder oQueryBuilder, Object oValue) throws Exception {
        if (oValue instanceof DateTime) {
            oQueryBuilder.append("TIMESTAMP('");
            oQueryBuilder.append(((DateTime) oValue).toString("yyyy-MM-dd HH:mm:ss.SSS"));
            oQueryBuilder.append("')");
        }
        else if (oValue instanceof Boolean) {
            oQueryBuilder.append(((Boolean) oValue).booleanValue() ? 1 : 0);
        }
        else {
            super.appendStringizedValue(oQueryBuilder, oValue);
        }
    }

    @Override
    protected void limitNumberOfRowsInEnd(StringBuilder oQueryBuilder, Modifier oModifier) throws Exception {
        int iMaxRows = oModifier.getMaxRows();
        // A negative limit adds no clause; a limit of 0 is written as 1, so 0 gives FETCH FIRST 1
        // ROWS ONLY and 50 gives FETCH FIRST 50 ROWS ONLY.
        if (iMaxRows >= 0) {
            oQueryBuilder.append(" FETCH FIRST ").append((iMaxRows == 0) ? 1 : iMaxRows).append(" ROWS ONLY ");
        }
    }


    @Override
    protected void appendFunctionExpression(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception {
        // For SUBSTRING, the text the base class writes is wrapped in VARCHAR(...); every other
        // function is written unchanged.
        switch (oFunctionExpression.getFunction()) {
            case SUBSTRING: {
                oQueryBuilder.append("VARCHAR(");
                super.appendFunctionExpression(oQueryBuilder, oFunctionExpression);
                oQueryBuilder.append(")");
                break;
            }
            default: {
                super.appendFunctionExpression(oQueryBuilder, oFunctionExpression);

            }
        }
    }

    @Override
    protected void appendFunctionName(StringBuilder oQueryBuilder, CalculatedFieldFunction eFunction) throws Exception {
        // Translates each function enum into the DB2 name written before the argument list, for
        // example IFNULL to COALESCE and TRIMEND to RTRIM.
        switch (eFunction) {
            case SUBSTRING: { oQueryBuilder.append("SUBSTR"); break; }
            case IFNULL: { oQueryBuilder.append("COALESCE"); break; }
            case DATE_FORMAT: { oQueryBuilder.append("TO_CHAR"); break; }
            case DAYOFMONTH: { oQueryBuilder.append("DAY"); break; }
            case TRIMEND: { oQueryBuilder.append("RTRIM"); break; }
            case TRIMSTART: { oQueryBuilder.append("LTRIM"); break; }
            case WEEK: { oQueryBuilder.append("BAM_WEEK"); break; }
            case RANK:  { oQueryBuilder.append("TODO"); break; }
            case DENSE_RANK: { oQueryBuilder.append("TODO"); break; }
            case CONCAT: { oQueryBuilder.append("CONCAT"); break; }
            case UPPER:{  oQueryBuilder.append("UPPER"); break;}
            case LOWER: {  oQueryBuilder.append("LOWER"); break;}
            case REPEAT: { oQueryBuilder.append("REPEAT"); break;}
            case POWER: {  oQueryBuilder.append("POWER"); break;}
            case LOG10: {  oQueryBuilder.append("LOG10"); break;}
            case DAYNAME: {  oQueryBuilder.append("DAYNAME"); break; }
            case MONTHNAME: {  oQueryBuilder.append("MONTHNAME"); break; }
            case YEAR: {   oQueryBuilder.append("YEAR"); break;  }
            case MONTH: {   oQueryBuilder.append("MONTH"); break;  }
            case MINUTE: {  oQueryBuilder.append("MINUTE"); break;  }
            case SECOND: {   oQueryBuilder.append("SECOND"); break;  }
            case HOUR: {  oQueryBuilder.append("HOUR"); break;  }
            case DAYOFYEAR: {  oQueryBuilder.append("DAYOFYEAR"); break;  }
            case QUARTER: {   oQueryBuilder.append("QUARTER"); break;   }
            case LENGTH: { oQueryBuilder.append("LENGTH"); break; }
            case REPLACE: {  oQueryBuilder.append("REPLACE"); break;    }
            case DAYOFWEEK:  { oQueryBuilder.append("DAYOFWEEK"); break;  }
            case FLOOR: { oQueryBuilder.append("FLOOR"); break;  }
            case CEILING: { oQueryBuilder.append("CEILING"); break;  }
            case ROUND: { oQueryBuilder.append("ROUND"); break;  }
            // These four cases append no name, so they rely on other code (such as
            // appendNowFunction and appendDateAddFunction) to write the complete expression.
            case IF:
            case NOW:
            case ACTIVENOW:
            case DATEADD:
                break;
            default:
                // Any function not listed is written as the enum constant's string form.
                oQueryBuilder.append(eFunction );
                break;
        }
    }

    @Override
    protected void appendFunctionArguments(StringBuilder oQueryBuilder, CalculatedFieldFunction eFunction , Expression [] aexprArguments)
            throws Exception {
        boolean bFirstIteration = true;
        // The switch has only a default branch, so every function gets the same list; an empty
        // argument array writes nothing.
        switch (eFunction) {
            default: {
                // arguments are written comma-separated
                for (int i = 0; i < aexprArguments.length; i++) {
                    if (!bFirstIteration) {
                        oQueryBuilder.append(",");
                    }
                    appendExpression(oQueryBuilder, aexprArguments[i]);
                    bFirstIteration = false;
                }
            }
        }
    }

    protected void appendNowFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception {
        // The expression and its arguments are ignored; the output is always the DB2 special
        // register.
        oQueryBuilder.append("CURRENT TIMESTAMP");
    }
    /**
     * Writes DATEADD as the start date plus one labelled duration for each argument that is not a
     * zero literal, for example "((d) + (1) YEAR + (30) SECOND)"; if every duration is a zero
     * literal, the result is "((d))".
     */
    protected void appendDateAddFunction(StringBuilder oQueryBuilder,FunctionExpression oFunctionExpression) throws Exception {
        // The clone means that scaling quarters and weeks below replaces slots only in this copy,
        // never in the caller's FunctionExpression.
        Expression[] oArguments = oFunctionExpression.getArguments().clone();
        // A nine-argument call uses the eight-name table; any other count uses the six-name table
        // and must supply at least seven arguments, because indices 1 to 6 are read.
        String[] strElementNames = oArguments.length == 9 ? c_strNineArgumentElementNames : c_strTimestampElementNames;
        // With nine arguments, quarters (index 2) are multiplied by 3 to become months and weeks
        // (index 4) by 7 to become days, so quarters=2 becomes 2*3 MONTH; zero literals are left
        // alone so the loop below can skip them.
        for (int i = 2; oArguments.length == 9 && i <= 4; i += 2) {
            if (!isExpressionZeroLiteral(oArguments[i]))
                oArguments[i] = new MathExpression(oArguments[i], Operator.MUL, new ConstantExpression(i == 2 ? 3 : 7));
        }
        oQueryBuilder.append("((");
        appendExpression(oQueryBuilder,oArguments[0]);
        oQueryBuilder.append(")");
        // Argument i is paired with unit name i-1, and each kept term is written as " + (expr)
        // UNIT".
        for( int iArgumentIndex = 1 ; iArgumentIndex <= strElementNames.length; iArgumentIndex++ ) {
            if(!isExpressionZeroLiteral(oArguments[iArgumentIndex])){
                oQueryBuilder.append(" + (");
                appendExpression(oQueryBuilder,oArguments[iArgumentIndex]);
                oQueryBuilder.append(") ");
                oQueryBuilder.append(strElementNames[iArgumentIndex-1 ]);
            }
        }
        oQueryBuilder.append(")");
    }
    /**
     * Writes "(left op right) " with a trailing space and no zero-to-null handling, unlike the
     * division and MOD helpers.
     */
    protected void appendDateTimeMathExpression(StringBuilder oQueryBuilder, MathExpression oMathExpression) throws Exception {
        oQueryBuilder.append("(");
        appendExpression(oQueryBuilder,oMathExpression.getLeftOperand());
        oQueryBuilder.append(" ");
        appendMathOperator(oQueryBuilder,oMathExpression.getOperation());
        oQueryBuilder.append(" ");
        appendExpression(oQueryBuilder,oMathExpression.getRightOperand());
        oQueryBuilder.append(") ");
    }

    protected void appendLog10Function(StringBuilder oQueryBuilder,FunctionExpression oFunctionExpression) throws Exception {
        Expression  oArgument = oFunctionExpression.getArguments()[0];
        // A non-zero constant argument is written as it stands; a column, an expression or a
        // literal zero is instead rebuilt into a new LOG10 call whose argument is passed through
        // getConvertZeroToNullExpression.
        if (oArgument instanceof ConstantExpression && !isExpressionZeroLiteral(oArgument)) {
            appendFunctionExpression(oQueryBuilder, oFunctionExpression);
        }else{
            FunctionExpression oNewFunctionExpression = new FunctionExpression(CalculatedFieldFunction.LOG10, new Expression[]{getConvertZeroToNullExpression(oArgument)});
            appendFunctionExpression(oQueryBuilder,oNewFunctionExpression);
        }
    }
    protected void appendModExpression(StringBuilder oQueryBuilder, MathExpression oModExpression) throws Exception {
        // The same rule as for LOG10 applies to the divisor: a non-zero constant is kept, and
        // anything else goes through getConvertZeroToNullExpression.
        if (oModExpression.getRightOperand() instanceof ConstantExpression && !isExpressionZeroLiteral(oModExpression.getRightOperand())) {
            appendModExpression(oQueryBuilder, oModExpression.getLeftOperand(), oModExpression.getRightOperand());
        } else {
            appendModExpression(oQueryBuilder, oModExpression.getLeftOperand(), getConvertZeroToNullExpression(oModExpression.getRightOperand()));
        }

    }
    protected void appendDivExpression(StringBuilder oQueryBuilder, MathExpression oDivExpression) throws Exception {
        // Only the right operand is checked; the left operand and the operator are carried over
        // unchanged into the rebuilt expression.
        if (oDivExpression.getRightOperand() instanceof ConstantExpression && !isExpressionZeroLiteral(oDivExpression.getRightOperand())) {
            appendMathExpression(oQueryBuilder, oDivExpression);
        } else {
            MathExpression oNewMathExpression = new MathExpression(oDivExpression.getLeftOperand(), oDivExpression.getOperation(), getConvertZeroToNullExpression(oDivExpression.getRightOperand()));
            appendMathExpression(oQueryBuilder, oNewMathExpression);
        }
    }

    /**
     * Builds nested two-argument CONCAT calls and wraps each argument in COALESCE(x, ''), so a
     * null part adds nothing instead of nulling the whole result.
     */
    protected void appendConcatFunctionExpression(StringBuilder oQueryBuilder,FunctionExpression oFunctionExpression) throws Exception {
        Expression[] aexprArguments = oFunctionExpression.getArguments();
        int iArgumentSizeCounter = aexprArguments.length;
        for ( int iIndexCounter= 0  ; iIndexCounter < iArgumentSizeCounter ;iIndexCounter++) {
            // For a, b, c this writes "CONCAT(COALESCE(a, '') , CONCAT(COALESCE(b, '') ,
            // COALESCE(c, '') ))"; a single argument gives just its COALESCE, and an empty array
            // writes nothing.
            boolean bLastArgument = (iIndexCounter == (aexprArguments.length - 1));
            if(!bLastArgument){
                appendFunctionName(oQueryBuilder,oFunctionExpression.getFunction());
                oQueryBuilder.append("(");
            }
            oQueryBuilder.append("COALESCE(");
            appendExpression(oQueryBuilder,aexprArguments[iIndexCounter]);
            oQueryBuilder.append(", '') ");
            if(!bLastArgument) {
                oQueryBuilder.append(", ");
            }

        }
        // Closes the n-1 CONCAT calls opened above, one for each argument except the last.
        for (int i = iArgumentSizeCounter-1; i > 0; i--) {
            oQueryBuilder.append(")");
        }
    }
}

/*
 * Turns expression trees into SQL Server SQL text by overriding hooks of the base query builder.
 * Each hook writes into the caller's StringBuilder and calls appendExpression for sub-expressions,
 * so the output nests as the tree does. Date constants become DATETIME casts, row limits become
 * TOP n, NOW becomes GETDATE(), and concatenation becomes + over NULL-guarded NVARCHAR
 * conversions. Date arithmetic becomes nested DATEADD calls, and date subtraction becomes DATEDIFF
 * in seconds. appendFunctionName and appendFunctionArguments work as a pair: the first picks
 * DATEPART or DATENAME for date parts, and the second writes the matching datepart keyword ahead
 * of the real arguments.
 */
package oracle.beam.common.dse.sqlserver;

import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.CaseExpression;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.DateTime;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FunctionExpression;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.common.modifier.Modifier;

public class QueryBuilder extends oracle.beam.common.dse.QueryBuilder
{
  /**
   * Constructor
   */
  public QueryBuilder()
  {
    super();
  }

  /**
   * constructor
   * 
   * @param in_oStorageEngine
   */
  public QueryBuilder(oracle.beam.common.dse.StorageEngine in_oStorageEngine)
  {
    super(in_oStorageEngine);
  }

  /**
   * Appends a stringized value to the query.
   */
  @Override
  protected void appendStringizedValue(StringBuilder oQueryBuilder, Object oValue) throws Exception
  {
    if (oValue instanceof DateTime)
    {
      // The value is written as a quoted literal in the yyyy-MM-dd HH:mm:ss pattern and cast to
      // DATETIME, so any fractional seconds are left out of the SQL.
      oQueryBuilder.append("CAST ('");
      oQueryBuilder.append(((DateTime) oValue).toString("yyyy-MM-dd HH:mm:ss"));
      oQueryBuilder.append("' as DATETIME)");
    }
    else
    {
      // Values other than DateTime use the base class rendering unchanged.
      super.appendStringizedValue(oQueryBuilder, oValue);
    }
  }

  /*
   * Overriding the limitNumberOfRowsInBeginning fuction of QueryBuilder for
   * SQL Server.
   */
  @Override
  protected void limitNumberOfRowsInBeginning(StringBuilder oQueryBuilder, Modifier oModifier) throws Exception
  {
    // A negative maximum means no limit, so nothing is written, while zero still writes TOP 0.
    if (oModifier.getMaxRows() >= 0)
    {
      oQueryBuilder.append(" TOP ");
      oQueryBuilder.append(oModifier.getMaxRows());
      oQueryBuilder.append(" ");
    }
  }

  /* For SQL Server NOW map to GETDATE() */
  @Override
  protected void appendNowFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression)
      throws Exception
  {
    oQueryBuilder.append("GETDATE()");
  }

  /* For SQL Server loops the arguments and append the null check function */
  @Override
  protected void appendConcatFunctionExpression(
      StringBuilder oQueryBuilder,
      FunctionExpression oFunctionExpression) throws Exception
  {
    Expression[] aexprArguments = oFunctionExpression.getArguments();
    int iArgumentSizeCounter = aexprArguments.length;

    for (int iIndexCounter = 0; iIndexCounter < aexprArguments.length; iIndexCounter++)
    {
      // Each argument is converted to NVARCHAR(4000) and a NULL becomes an empty string, so one
      // NULL argument does not turn the whole + chain into NULL and numeric arguments join as
      // text.
      oQueryBuilder.append("ISNULL(CONVERT(NVARCHAR(4000), ");
      appendExpression(oQueryBuilder, aexprArguments[iIndexCounter]);
      oQueryBuilder.append(") , '') ");

      // The separator goes only between arguments, so n arguments get n-1 plus signs, and an empty
      // argument list writes nothing.
      boolean bLastArgument = (iIndexCounter == (aexprArguments.length - 1));

      if (bLastArgument == false)
      {
        // For CONCAT, appendFunctionName writes " + ", giving for arguments a and b:
        // ISNULL(CONVERT(NVARCHAR(4000), a) , '')  + ISNULL(CONVERT(NVARCHAR(4000), b) , '').
        appendFunctionName(oQueryBuilder, oFunctionExpression.getFunction());
      }
    }
  }//append concat function expression end

  /*
   * Added the DB function name change for SQL Server i.e., ABS-> ABS LOG10 ->
   * LOG10 SQRT -> SQRT CEILING -> CEILING EXP -> EXP SIN-> SIN LOG -> LOG LOWER
   * -> LOWER UPPER -> UPPER LTRIM -> LTRIM LENGTH -> LEN SUBSTRING ->SUBSTRING
   * ROUND -> ROUND
   */
  @Override
  protected void appendFunctionName(
      StringBuilder oQueryBuilder,
      CalculatedFieldFunction eFunction) throws Exception
  {
    // Maps each function to its SQL Server name or operator; functions with no case are written as
    // the enum constant's string form.
    switch (eFunction)
    {
      case CONCAT:
      {
        oQueryBuilder.append(" + ");
        break;
      }
      case LOG10:
      {
        oQueryBuilder.append("LOG10");
        break;
      }
      case LENGTH:
      {
        oQueryBuilder.append("LEN");
        break;
      }
      case REPEAT:
      {
        oQueryBuilder.append("REPLICATE");
        break;
      }
      case CEILING:
      {
        oQueryBuilder.append("CEILING");
        break;
      }
      case IFNULL:
      {
        oQueryBuilder.append("ISNULL");
        break;
      }
      case SUBSTRING:
      {
        oQueryBuilder.append("SUBSTRING");
        break;
      }
      case TRIMEND:
      {
        oQueryBuilder.append("RTRIM");
        break;
      }
      case TRIMSTART:
      {
        oQueryBuilder.append("LTRIM");
        break;
      }
      case DATEADD:
      {
        oQueryBuilder.append("DATEADD");
        break;
      }
      // Every date part shares DATEPART; which part is extracted depends only on the keyword that
      // appendFunctionArguments writes first.
      case YEAR:
      case DAYOFMONTH:
      case HOUR:
      case MINUTE:
      case SECOND:
      case QUARTER:
      case DAYOFYEAR:
      case DAYOFWEEK:
      case MONTH:
      {
        oQueryBuilder.append("DATEPART");
        break;
      }
      // DATENAME returns text, so DAYNAME and MONTHNAME get the WEEKDAY and MONTH keywords from
      // appendFunctionArguments and yield names rather than numbers.
      case DAYNAME:
      case MONTHNAME:
      {
        oQueryBuilder.append("DATENAME");
        break;
      }
      case WEEK:
      {
        // WEEK is not mapped to a built-in; it names a function prefixed BAM_ and qualified by the
        // storage engine's user name in double quotes.
        oQueryBuilder.append("\"" + getStorageEngine().getUserName() + "\"." + "BAM_" + eFunction);
        break;
      }
      default:
      {
        oQueryBuilder.append(eFunction);
        break;
      }
    }//switch end
  }//appendfuctionname end

  /*
   * Appending the function with argument based on the supported functions and
   * its arguments
   */
  @Override
  protected void appendFunctionArguments(
      StringBuilder oQueryBuilder,
      CalculatedFieldFunction eFunction,
      Expression[] aexprArguments) throws Exception
  {
    // The keyword and its trailing comma come before the real arguments, so YEAR with argument d
    // reads "YEAR, d" after the DATEPART name written by appendFunctionName.
    switch (eFunction)
    {
      case YEAR:
        oQueryBuilder.append("YEAR, ");
        break;
      case DAYOFMONTH:
        oQueryBuilder.append("DAY, ");
        break;
      case HOUR:
        oQueryBuilder.append("HOUR, ");
        break;
      case MINUTE:
        oQueryBuilder.append("MINUTE, ");
        break;
      case SECOND:
        oQueryBuilder.append("SECOND, ");
        break;
      case QUARTER:
        oQueryBuilder.append("QUARTER, ");
        break;
      case DAYOFYEAR:
        oQueryBuilder.append("DAYOFYEAR, ");
        break;
      case DAYOFWEEK:
        // DAYOFWEEK and DAYNAME both use WEEKDAY; only the DATEPART or DATENAME name chosen
        // earlier sets whether a number or a name comes back.
        oQueryBuilder.append("WEEKDAY, ");
        break;
      case MONTH:
        oQueryBuilder.append("MONTH, ");
        break;
      case DAYNAME:
        oQueryBuilder.append("WEEKDAY, ");
        break;
      case MONTHNAME:
        oQueryBuilder.append("MONTH, ");
        break;
      default:
        break;
    }//switch end

    /* Appending the arguments */
    boolean bFirstIteration = true;
    // Arguments are separated by commas, with none before the first or after the last.
    for (int i = 0; i < aexprArguments.length; i++)
    {
      if (!bFirstIteration)
      {
        oQueryBuilder.append(",");
      }
      appendExpression(oQueryBuilder, aexprArguments[i]);
      bFirstIteration = false;
    }//for end
  }//appendfunctionarguments end

  /* SQL Server uses DATEADD for adding the Interval */
  @Override
  protected void appendDateAddFunction(
      StringBuilder oQueryBuilder,
      FunctionExpression oFunctionExpression) throws Exception
  {
    // With seven arguments the order is date, years, months, days, hours, minutes, seconds;
    // quarters and weeks then stay at constant zero and are skipped.
    Expression oDate = oFunctionExpression.getArguments()[0];
    Expression oYears = oFunctionExpression.getArguments()[1];
    Expression oMonths = oFunctionExpression.getArguments()[2];
    Expression oDays = oFunctionExpression.getArguments()[3];
    Expression oHours = oFunctionExpression.getArguments()[4];
    Expression oMinutes = oFunctionExpression.getArguments()[5];
    Expression oSeconds = oFunctionExpression.getArguments()[6];
    Expression oQuarters = new ConstantExpression(0), oWeeks = new ConstantExpression(0);
    // The nine-argument form puts quarters and weeks in the list, so every index from 2 on is read
    // again; the date and years keep indexes 0 and 1.
    if (oFunctionExpression.getArguments().length == 9)
    {
      // date, years, quarters, months, weeks, days, hours, minutes, seconds
      oQuarters = oFunctionExpression.getArguments()[2];
      oMonths = oFunctionExpression.getArguments()[3];
      oWeeks = oFunctionExpression.getArguments()[4];
      oDays = oFunctionExpression.getArguments()[5];
      oHours = oFunctionExpression.getArguments()[6];
      oMinutes = oFunctionExpression.getArguments()[7];
      oSeconds = oFunctionExpression.getArguments()[8];
    }

    // Starts at one for the outer parenthesis opened below; each DATEADD written adds one unclosed
    // call that needs its own closing parenthesis.
    int iClosingBracesCounter = 1;

    oQueryBuilder.append("(");

    // An interval is written only when isExpressionZeroLiteral returns false for it. For example,
    // years 1 and days 2 with all else zero give (DATEADD(YEAR,1,DATEADD(DAY,2,d))) with a count
    // of 3.
    if (!isExpressionZeroLiteral(oYears))
    {
      appendDateAddInterval(oQueryBuilder, "YEAR", oYears);
      iClosingBracesCounter++;
    }
    if (!isExpressionZeroLiteral(oQuarters))
    {
      appendDateAddInterval(oQueryBuilder, "QUARTER", oQuarters);
      iClosingBracesCounter++;
    }
    if (!isExpressionZeroLiteral(oMonths))
    {
      appendDateAddInterval(oQueryBuilder, "MONTH", oMonths);
      iClosingBracesCounter++;
    }
    if (!isExpressionZeroLiteral(oWeeks))
    {
      appendDateAddInterval(oQueryBuilder, "WEEK", oWeeks);
      iClosingBracesCounter++;
    }
    if (!isExpressionZeroLiteral(oDays))
    {
      appendDateAddInterval(oQueryBuilder, "DAY", oDays);
      iClosingBracesCounter++;
    }
    if (!isExpressionZeroLiteral(oHours))
    {
      appendDateAddInterval(oQueryBuilder, "HOUR", oHours);
      iClosingBracesCounter++;
    }
    if (!isExpressionZeroLiteral(oMinutes))
    {
      appendDateAddInterval(oQueryBuilder, "MINUTE", oMinutes);
      iClosingBracesCounter++;
    }
    if (!isExpressionZeroLiteral(oSeconds))
    {
      appendDateAddInterval(oQueryBuilder, "SECOND", oSeconds);
      iClosingBracesCounter++;
    }

    // The date goes in last, as the innermost argument, so the seconds step is applied to it first
    // and the years step last.
    appendExpression(oQueryBuilder, oDate);

    // Closes every opened DATEADD plus the outer parenthesis, using the count built up above.
    for (int i = 0; i < iClosingBracesCounter; i++)
    {
      oQueryBuilder.append(")");
    }

  }//appendDateAddFunction ends

  private void appendDateAddInterval(
      StringBuilder oQueryBuilder,
      String strType,
      Expression oAmount) throws Exception
  {
    // Leaves the call open after the amount and its comma; the next interval or the date fills the
    // last argument, and the caller writes the closing parenthesis.
    oQueryBuilder.append("DATEADD(");
    oQueryBuilder.append(strType);
    oQueryBuilder.append(",");
    appendExpression(oQueryBuilder, oAmount);
    oQueryBuilder.append(",");
  }//appendDateAddInterval ends

  /*
   * Added the Cast to DECIMAL datatype while we using the REAL or DOUBLE types
   * in MOD operator
   */
  @Override
  protected void appendModExpression(
      StringBuilder oQueryBuilder,
      Expression oLeftOperand,
      Expression oRightOperand) throws Exception
  {
    // Float and Double operands are cast to DECIMAL before %, and other types are written as they
    // are.
    boolean bIsCastRequiredForLeftOperand = false;
    boolean bIsCastRequiredForRightOperand = false;

    // For a CaseExpression the type checked is that of its column from getColumn(), not the type
    // of the case expression itself.
    if (oLeftOperand instanceof CaseExpression)
    {
      CaseExpression oCaseExpression = (CaseExpression) (oLeftOperand);

      if (oCaseExpression.getColumn().getResultType() == Float.class || oCaseExpression.getColumn().getResultType() == Double.class)
      {
        bIsCastRequiredForLeftOperand = true;
      }
    }
    else
    {
      if (oLeftOperand.getResultType() == Float.class || oLeftOperand.getResultType() == Double.class)
      {
        bIsCastRequiredForLeftOperand = true;
      }
    }

    if (oRightOperand instanceof CaseExpression)
    {
      CaseExpression oCaseExpression = (CaseExpression) (oRightOperand);

      if (oCaseExpression.getColumn().getResultType() == Float.class || oCaseExpression.getColumn().getResultType() == Double.class)
      {
        bIsCastRequiredForRightOperand = true;
      }
    }
    else
    {
      if (oRightOperand.getResultType() == Float.class || oRightOperand.getResultType() == Double.class)
      {
        bIsCastRequiredForRightOperand = true;
      }
    }

    // The whole modulo is parenthesized, giving for a Double x and an Integer y: ( CAST (x AS
    // DECIMAL)  %  y).
    oQueryBuilder.append("(");

    if (bIsCastRequiredForLeftOperand)
    {
      oQueryBuilder.append(" CAST (");
      appendExpression(oQueryBuilder, oLeftOperand);
      oQueryBuilder.append(" AS DECIMAL) ");
    }
    else
    {
      appendExpression(oQueryBuilder, oLeftOperand);
    }

    oQueryBuilder.append(" %  ");

    if (bIsCastRequiredForRightOperand)
    {
      oQueryBuilder.append(" CAST (");
      appendExpression(oQueryBuilder, oRightOperand);
      oQueryBuilder.append(" AS DECIMAL) ");
    }
    else
    {
      appendExpression(oQueryBuilder, oRightOperand);
    }

    oQueryBuilder.append(")");
  }//appendModExpression ends

  /*
  * This method used to handle DateTime mathExpression like date1 - date2.
  */
  @Override
  protected void appendDateTimeMathExpression(StringBuilder oQueryBuilder, MathExpression oMathExpression) throws Exception
  {
    // DATEDIFF counts from its second argument to its third, so the right operand goes first and
    // the result is left minus right in seconds, positive when the left date is later.
    oQueryBuilder.append("DATEDIFF(s, ");
    appendExpression(oQueryBuilder, oMathExpression.getRightOperand());
    oQueryBuilder.append(" , ");
    appendExpression(oQueryBuilder, oMathExpression.getLeftOperand());
    oQueryBuilder.append(" )");
  }
}

/*
 * Turns the query model into SQL text for one SQL dialect by overriding the common query builder's
 * rendering hooks. Each append method writes into a caller-owned StringBuilder and recurses
 * through appendExpression for sub-expressions, so nested parts are emitted inline in call order.
 * When getOutlierHelper returns non-null, numeric strings are emitted as numbers and the FROM
 * clause is wrapped in a narrowing subquery. Several constructs are rewritten before rendering:
 * DATEADD becomes nested TIMESTAMPADD calls, VARIANCE becomes sums and counts, and datetime
 * subtraction becomes a seconds DATEDIFF.
 */
package oracle.beam.common.dse.logical;

import java.util.HashSet;
import java.util.Set;

import oracle.beam.common.dse.OutlierHelper;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.expressions.AggregateExpression;
import oracle.beam.common.expressions.AggregateOperations;
import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.CaseExpression;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.DBNull;
import oracle.beam.common.expressions.DataTypes;
import oracle.beam.common.expressions.DateTime;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FieldID;
import oracle.beam.common.expressions.FunctionExpression;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.common.expressions.Operator;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.common.utilities.Utilities;

public class QueryBuilder extends oracle.beam.common.dse.QueryBuilder {

	/**
	 * DateTime literals become a TO_DATETIME call using a second-precision pattern; every other
	 * value goes to the base class, possibly converted to a number first.
	 */
	@Override
	protected void appendStringizedValue(StringBuilder oQueryBuilder, Object oValue) throws Exception {
		
		if (oValue instanceof DateTime) {
			oQueryBuilder.append("TO_DATETIME('");
			oQueryBuilder.append(((DateTime)oValue).toString("yyyy-MM-dd HH:mm:ss"));
			oQueryBuilder.append("','yyyy-mm-dd hh:mi:ss')");
		}
		else {
			Object value = oValue;
			
	        //The number values will be Strings. This needs to be converted to Numeric (Double) if the   
			//SQL will be used to determine Outlier threshold boundaries rather than for Filtering
			if (getOutlierHelper(getProcessor()) != null) {
				if (oValue instanceof String) {
					try {
						value = Double.valueOf((String)oValue);
					}
					catch (NumberFormatException nfE) {
						//keep value as String.
						value = oValue;
					}
				}
			}
			
			super.appendStringizedValue(oQueryBuilder, value);
		}
	}

	/**
	 * Only when topN is positive, the finished query is wrapped as SELECT * FROM (query) with
	 * alias I2 and a row limit; e.g. topN 10 ends with FETCH FIRST 10 ROWS ONLY. Zero or negative
	 * leaves the builder untouched.
	 */
	@Override
	protected void limitNumberOfRowsUsingOuterQuery(StringBuilder oQueryBuilder, Modifier oModifier) throws Exception {
		if (oModifier.getTopN() > 0) {
			StringBuilder oNewQueryBuilder = new StringBuilder();
			oNewQueryBuilder.append("SELECT * FROM (");
			oNewQueryBuilder.append(oQueryBuilder);
			oNewQueryBuilder.append(")");
			appendTableAlias(oNewQueryBuilder, "I2");
			oNewQueryBuilder.append("FETCH FIRST ");
			oNewQueryBuilder.append(oModifier.getTopN());
			oNewQueryBuilder.append(" ROWS ONLY");
			
			// The caller's builder is cleared and refilled rather than replaced, so the caller's
			// reference now holds the wrapped query.
			oQueryBuilder.setLength(0);
			oQueryBuilder.append(oNewQueryBuilder);
		}
	}
	
	/**
	 * Writes only the SQL function name; parentheses and arguments come from elsewhere. Some names
	 * differ from the enum: LOG10 to LOG, QUARTER to QUARTER_OF_YEAR, WEEK to WEEK_OF_YEAR,
	 * DATE_FORMAT to TO_CHAR, and both trim variants to TRIM.
	 */
	protected void appendFunctionName(
		StringBuilder oQueryBuilder,
		CalculatedFieldFunction eFunction
	) throws Exception {
		switch (eFunction) {
			case CEILING:
				oQueryBuilder.append("CEILING");
				break;
			
			case LOG10:
				oQueryBuilder.append("LOG");
				break;
			
			case IFNULL:
				oQueryBuilder.append("IFNULL");
				break;
			
			case SUBSTRING:
				oQueryBuilder.append("SUBSTRING");
				break;
			
			case TRIMEND:
				oQueryBuilder.append("TRIM");
				break;
			
			case TRIMSTART:
				oQueryBuilder.append("TRIM");
				break;
			
			case YEAR:
				oQueryBuilder.append("YEAR");
				break;
			
			case MONTH:
				oQueryBuilder.append("MONTH");
				break;
			
			case DAYOFMONTH:
				oQueryBuilder.append("DAYOFMONTH");
				break;
			
			case HOUR:
				oQueryBuilder.append("HOUR");
				break;
			
			case MINUTE:
				oQueryBuilder.append("MINUTE");
				break;
			
			case SECOND:
				oQueryBuilder.append("SECOND");
				break;
			
			case QUARTER:
				oQueryBuilder.append("QUARTER_OF_YEAR");
				break;
			
			case DAYOFYEAR:
				oQueryBuilder.append("DAYOFYEAR");
				break;
			
			case DAYOFWEEK:
				oQueryBuilder.append("DAYOFWEEK");
				break;
			
			case WEEK:
				oQueryBuilder.append("WEEK_OF_YEAR");
				break;
			
			case DAYNAME:
				oQueryBuilder.append("DAYNAME");
				break;
			
			case MONTHNAME:
				oQueryBuilder.append("MONTHNAME");
				break;
			
			case DATE_FORMAT:
				oQueryBuilder.append("TO_CHAR");
				break;
				
			case CONCAT:
				oQueryBuilder.append("CONCAT");
				break;
				
			case UPPER:
				oQueryBuilder.append("UPPER");
				break;
				
			case LOWER:
				oQueryBuilder.append("LOWER");
				break;
				
			case REPEAT:
				oQueryBuilder.append("REPEAT");
				break;
				
			case POWER:
				oQueryBuilder.append("POWER");
				break;
			
			case LENGTH:
				oQueryBuilder.append("LENGTH");
				break;
				
			case REPLACE:
				oQueryBuilder.append("REPLACE");
				break;
					
			case FLOOR:
				oQueryBuilder.append("FLOOR");
				break;
				
			case ROUND:
				oQueryBuilder.append("ROUND");
				break;
				
			// These write no name here; NOW and DATEADD have their own rendering methods in this
			// class.
			case IF:
			case NOW:
			case ACTIVENOW:
			case DATEADD:
				break;
			
			// Any function not listed is written using the enum constant's string form.
			default:
				oQueryBuilder.append(eFunction);
				break;
		}
	}
	
	/**
	 * Some functions get a leading fragment before their arguments: LOG10 gets the base, so
	 * LOG10(x) renders as LOG(10, x), and the trim variants get TRAILING FROM or LEADING FROM,
	 * giving TRIM(LEADING FROM s).
	 */
	protected void appendFunctionArguments(
		StringBuilder oQueryBuilder,
		CalculatedFieldFunction eFunction,
		Expression[] aexprArguments
	) throws Exception {
		switch (eFunction) {
			case LOG10:
				oQueryBuilder.append("10, ");
				break;
			
			case TRIMEND:
				oQueryBuilder.append("TRAILING FROM ");
				break;
			
			case TRIMSTART:
				oQueryBuilder.append("LEADING FROM ");
				break;

		}
		
		// The flag puts commas only between arguments; an empty array writes just the prefix, if
		// any.
		boolean bFirstIteration = true;
		
		for (int i=0; i<aexprArguments.length; i++) {
			if (bFirstIteration == false) oQueryBuilder.append(",");
			
			appendExpression(oQueryBuilder, aexprArguments[i]);
			bFirstIteration = false;
		}
	}
	
	/**
	 * NOW renders as CURRENT_TIMESTAMP; the function's arguments are not read.
	 */
	protected void appendNowFunction(
		StringBuilder oQueryBuilder,
		FunctionExpression oFunctionExpression
	) throws Exception {
		oQueryBuilder.append("CURRENT_TIMESTAMP");
	}
	
	/**
	 * Only the first argument is rendered; extra ones are ignored, and an empty argument array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	protected void appendRankFunction(
		StringBuilder oQueryBuilder,
		FunctionExpression oFunctionExpression
	) throws Exception {
		oQueryBuilder.append("RANK(");
		appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[0]);
		oQueryBuilder.append(")");
	}
	
	/**
	 * DATEADD becomes one nested TIMESTAMPADD per component that is not a zero literal, years
	 * outermost and seconds innermost, wrapping the date argument.
	 */
	protected void appendDateAddFunction(
		StringBuilder oQueryBuilder,
		FunctionExpression oFunctionExpression
	) throws Exception {
		Expression oDate = oFunctionExpression.getArguments()[0];
		// Quarters and weeks default to literal 0, so in the 8-argument form, which lacks them,
		// they are skipped.
		Expression oYears = null;
		Expression oQuarters = new ConstantExpression(0);
		Expression oMonths = null;
		Expression oWeeks = new ConstantExpression(0);
		Expression oDays = null;
		Expression oHours = null;
		Expression oMinutes = null;
		Expression oSeconds = null;

		// The 8-argument form reads indexes 1 to 6 as years, months, days, hours, minutes, seconds
		// and never reads index 7; any other length must supply at least 9 arguments, with
		// quarters at 2 and weeks at 4.
		if (oFunctionExpression.getArguments().length == 8) {
			oYears = oFunctionExpression.getArguments()[1];
			oMonths = oFunctionExpression.getArguments()[2];
			oDays = oFunctionExpression.getArguments()[3];
			oHours = oFunctionExpression.getArguments()[4];
			oMinutes = oFunctionExpression.getArguments()[5];
			oSeconds = oFunctionExpression.getArguments()[6];
		} else {
			oYears = oFunctionExpression.getArguments()[1];
			oQuarters = oFunctionExpression.getArguments()[2];
			oMonths = oFunctionExpression.getArguments()[3];
			oWeeks = oFunctionExpression.getArguments()[4];
			oDays = oFunctionExpression.getArguments()[5];
			oHours = oFunctionExpression.getArguments()[6];
			oMinutes = oFunctionExpression.getArguments()[7];
			oSeconds = oFunctionExpression.getArguments()[8];
		}

		// Each call leaves its TIMESTAMPADD open; e.g. years 1, days 2 and all else 0 gives
		// TIMESTAMPADD(SQL_TSI_YEAR, 1, TIMESTAMPADD(SQL_TSI_DAY, 2, date)).
		appendDateAddInterval(oQueryBuilder, "SQL_TSI_YEAR", oYears);
		appendDateAddInterval(oQueryBuilder, "SQL_TSI_QUARTER", oQuarters);
		appendDateAddInterval(oQueryBuilder, "SQL_TSI_MONTH", oMonths);
		appendDateAddInterval(oQueryBuilder, "SQL_TSI_WEEK", oWeeks);
		appendDateAddInterval(oQueryBuilder, "SQL_TSI_DAY", oDays);
		appendDateAddInterval(oQueryBuilder, "SQL_TSI_HOUR", oHours);
		appendDateAddInterval(oQueryBuilder, "SQL_TSI_MINUTE", oMinutes);
		appendDateAddInterval(oQueryBuilder, "SQL_TSI_SECOND", oSeconds);

		appendExpression(oQueryBuilder, oDate);

		// Closing parentheses repeat the same zero-literal test per component, so the count
		// matches the calls opened above; changing one side alone unbalances the SQL.
		if (!isExpressionZeroLiteral(oYears)) oQueryBuilder.append(")");
		if (!isExpressionZeroLiteral(oQuarters)) oQueryBuilder.append(")");
		if (!isExpressionZeroLiteral(oMonths)) oQueryBuilder.append(")");
		if (!isExpressionZeroLiteral(oWeeks)) oQueryBuilder.append(")");
		if (!isExpressionZeroLiteral(oDays)) oQueryBuilder.append(")");
		if (!isExpressionZeroLiteral(oHours)) oQueryBuilder.append(")");
		if (!isExpressionZeroLiteral(oMinutes)) oQueryBuilder.append(")");
		if (!isExpressionZeroLiteral(oSeconds)) oQueryBuilder.append(")");
	}

	/**
	 * Opens one interval call and leaves it unclosed for the next nested call or the date; a zero
	 * literal adds nothing, so that component is omitted.
	 */
	private void appendDateAddInterval(StringBuilder oQueryBuilder, String strType, Expression oAmount) throws Exception {
		if (isExpressionZeroLiteral(oAmount)) return;

		oQueryBuilder.append("TIMESTAMPADD(");
		oQueryBuilder.append(strType);
		oQueryBuilder.append(", ");
		appendExpression(oQueryBuilder, oAmount);
		oQueryBuilder.append(", ");
	}
	
	
  /**
   * With a column this is a simple CASE comparing the column against each WHEN value; without one,
   * each WHEN value is itself a condition. Comparison values and non-null results are
   * parenthesized.
   */
  public void appendExpression(StringBuilder oQueryBuilder, CaseExpression oCaseExpression) throws Exception {
	    Expression[] oComparisonValues = oCaseExpression.getComparisonValues();
	    Expression[] oReturnValues = oCaseExpression.getReturnValues();
	    int icCases = oComparisonValues.length;

	    oQueryBuilder.append("(CASE ");
	    if (oCaseExpression.getColumn() != null) {
	      oQueryBuilder.append("(");
	      appendExpression(oQueryBuilder, oCaseExpression.getColumn());
	      oQueryBuilder.append(")");
	    }

	    for (int i=0; i<icCases; i++) {
	      // Null results are written bare; every other result is wrapped in parentheses.
	      boolean bIsNull = isNull(oReturnValues[i]);
	      oQueryBuilder.append(" WHEN (");
	      appendExpression(oQueryBuilder, oComparisonValues[i]);
	      oQueryBuilder.append(") THEN ");
	      if (bIsNull == false) oQueryBuilder.append("(");
	      appendExpression(oQueryBuilder, oReturnValues[i]);
	      if (bIsNull == false) oQueryBuilder.append(")");
	    }

	    // A NULL default needs no ELSE branch
	    if (oCaseExpression.getDefaultValue() != null) {
	      // Both a missing default and a DBNull default omit ELSE, which SQL treats as NULL for
	      // rows no WHEN matches.
	      boolean bIsNull = isNull(oCaseExpression.getDefaultValue());
	      if (!bIsNull) {
	        oQueryBuilder.append(" ELSE (");
	        appendExpression(oQueryBuilder, oCaseExpression.getDefaultValue());
	        oQueryBuilder.append(")");
	      }
	    }

	    oQueryBuilder.append(" END)");
	  }
	  
  /**
   * True only for a ConstantExpression holding DBNull, unwrapping constants nested inside
   * constants recursively; any other expression type returns false.
   */
  protected boolean isNull(Expression oReturnValue) {
    if (oReturnValue instanceof ConstantExpression) {
      Object constant = ((ConstantExpression)oReturnValue).getConstant();
      if (constant instanceof ConstantExpression) {
        return isNull((Expression)constant);
      }

      return (((ConstantExpression)oReturnValue).getConstant() instanceof DBNull);
    }

    return false;
  }

  /**
   * A constant _internal_id column is added only when the query has aggregates and exactly one
   * group-info entry.
   */
  @Override
  protected void appendInternalID(StringBuilder oQueryBuilder, Modifier md) {
      if (md.getContainsAggregates() && md.getGroupInfo().size() == 1)
           oQueryBuilder.append(", 1 AS _internal_id");
  }
  
  public String getSubjectArea(Modifier md){
	  return md.getSubjectArea();
  }  
  
  public String getDatasetID(Modifier md) throws Exception{
	  return md.getDatasetID();
  }
  
  /**
   * The entity name is returned unchanged as the dataset ID.
   */
  public String getDatasetID(String entityName) throws Exception{
	  return entityName;
  }  
  
  /**
   * Arguments 0, 1 and 2 are written in order inside TIMESTAMPDIFF, surrounded by spaces; any
   * further arguments are ignored.
   */
  @Override
  protected void appendTimeStampDiffFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception {
      oQueryBuilder.append(" TIMESTAMPDIFF(");
      appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[0]);
      oQueryBuilder.append(", ");
      appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[1]);
      oQueryBuilder.append(", ");
      appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[2]);
      oQueryBuilder.append(") ");
  }
  
  /**
   * Format:  CAST(SUM(<column>) AS DOUBLE)/AGGREGATE(SUM(<column>) BY)
   */
  @Override
  protected void appendPercentOfTotalExpression(StringBuilder oQueryBuilder, Expression oExpression) throws Exception {
	    AggregateExpression oSumExpression = new AggregateExpression(oExpression, AggregateOperations.SUM, null);
	    oQueryBuilder.append("CAST(");
        appendExpression(oQueryBuilder, oSumExpression);
        oQueryBuilder.append(" AS DOUBLE)");
        appendMathOperator(oQueryBuilder, Operator.DIV);
        oQueryBuilder.append("AGGREGATE(");
	    appendExpression(oQueryBuilder, oSumExpression);
	    oQueryBuilder.append(" BY) ");
  }
  
  /**
   * Only for a DATEDIFF operand is the base class's aggregate wrapped in CAST(... AS DOUBLE); the
   * flag makes the closing text appear only when the opening was written.
   */
  @Override
  protected void constructAggregateGroupFunction(
		StringBuilder oQueryBuilder, 
		AggregateOperations operation, 
		Expression operandExpression) throws Exception{
	  
	  boolean bIsTimeStampDiff = false;
	  
	  if (operandExpression instanceof FunctionExpression &&
		  ((FunctionExpression)operandExpression).getFunction() == CalculatedFieldFunction.DATEDIFF)
		  {
		  	oQueryBuilder.append("CAST(");
		  	bIsTimeStampDiff = true;
		  }
	  
	  super.constructAggregateGroupFunction(oQueryBuilder, operation, operandExpression);
	  
	  if (bIsTimeStampDiff)
		 oQueryBuilder.append(" AS DOUBLE) ");
  }
  
  /**
   * The whole operation is parenthesized so nested math keeps its grouping; e.g. a DIV b renders
   * as (CAST(a AS DOUBLE) op b), with op from appendMathOperator.
   */
  @Override
  protected void appendRegularMathExpression(StringBuilder oQueryBuilder, MathExpression oMathExpression) throws Exception {
      oQueryBuilder.append("(");

      //Cast the left value to double to ensure double/double division
      if (oMathExpression.getOperation() == Operator.DIV)
    	  oQueryBuilder.append("CAST(");
      appendExpression(oQueryBuilder, oMathExpression.getLeftOperand());
      if (oMathExpression.getOperation() == Operator.DIV)
    	  oQueryBuilder.append(" AS DOUBLE)");      
      appendMathOperator(oQueryBuilder, oMathExpression.getOperation());
      appendExpression(oQueryBuilder, oMathExpression.getRightOperand());

      oQueryBuilder.append(")");
  }
  
  /**
   * With outlier functions in use, the FROM clause is wrapped as:
   * <pre>
   * (SELECT &lt;column list&gt; FROM ... original from clause ...) OQL2
   * </pre>
   */  
  @Override
  protected void appendFromClause(StringBuilder oQueryBuilder, Modifier md) throws Exception{
	  // If no outlier functions are used, move along.
	  OutlierHelper helper = getOutlierHelper(getProcessor());
	  // With outlier functions, the original FROM clause is nested inside a subquery aliased OQL2
	  // that selects only the needed columns.
	  if (helper == null) 
		  super.appendFromClause(oQueryBuilder, md);
	  else {
		  // Use the select list to pick the set of all columns to select out of the temporary result
		  Set<String> columnList = getColumnSetFromSelectList(md);
			
		  // A null column set from the select list becomes an empty set so filter columns can
		  // still be added; the set drops columns that appear in both.
		  if (columnList == null)
			  columnList = new HashSet<String>(); 

		  // Also use any columns in the filter to ensure that they are in the parent as well
		  if (md.getFilterExpression() != null) {
		      Set<String> filterList = getColumnSetFromExpression(md, md.getFilterExpression());			  
		      if (filterList != null && filterList.size() > 0)
		    	  columnList.addAll(filterList);
		  }

		  // Limit the scope of the query by only selecting the columns required to return the result
		  oQueryBuilder.append(" (SELECT ");
		  appendColumns(oQueryBuilder, columnList);
		  oQueryBuilder.append(" FROM ");
		  super.appendFromClause(oQueryBuilder, md);
		  oQueryBuilder.append(") ");
		  appendTableAlias(oQueryBuilder, "OQL2");
	  }  
  }
  
  /**
   * Each column is written as name AS name, and the counter skips the comma after the last one;
   * e.g. {a, b} gives a AS a, b AS b. Order follows the set's iteration order.
   */
  private void appendColumns(StringBuilder oQueryBuilder, Set<String> columnList) throws Exception{
	  int i=0, size = columnList.size();
	  
	  for (String current : columnList) {
		  appendDbObjectName(oQueryBuilder, current);
		  oQueryBuilder.append(" AS ");
		  appendDbObjectName(oQueryBuilder, current);
		  if (i != size - 1)
			  oQueryBuilder.append(", ");
		  i++;
	  }
  }
  
  /**
   * NULL is emitted as a cast to VARCHAR(1), giving it a definite type.
   */
  protected void appendNull(StringBuilder oQueryBuilder) {
	  oQueryBuilder.append("CAST(NULL AS VARCHAR(1))");
  }
  
  /**
   * The first two arguments go inside CONCAT separated by a comma and later ones are joined with
   * ||, so a, b, c gives CONCAT(a, b || c).
   */
  protected void appendConcatFunctionExpression(
		  StringBuilder oQueryBuilder,
		  FunctionExpression oFunctionExpression
		  ) throws Exception {
	  Expression[] aexprArguments = oFunctionExpression.getArguments();
	  appendFunctionName(oQueryBuilder, oFunctionExpression.getFunction());
	  oQueryBuilder.append("(");
	  
	  for (int i=0; i<aexprArguments.length; i++) {
		  if (i == 1)
			  oQueryBuilder.append(", ");
		  else if (i > 1)
			  oQueryBuilder.append(" || ");
		  
		  // An argument is written as-is if it is a string constant, a FieldID whose dataset field
		  // in the processor's modifier has STRING type, or an expression whose result type maps
		  // to STRING; anything else is cast.
		  if ((aexprArguments[i] instanceof ConstantExpression && ((ConstantExpression)aexprArguments[i]).getConstant() instanceof String) ||
			  (aexprArguments[i] instanceof FieldID && getProcessor() != null && getProcessor().getModifier() != null && getProcessor().getModifier().getDatasetField(((FieldID)aexprArguments[i]).getFieldName()) != null && getProcessor().getModifier().getDatasetField(((FieldID)aexprArguments[i]).getFieldName()).getDataType() == DataTypes.STRING) ||
			  (aexprArguments[i].getResultType() != null && Utilities.getRTSTypeFromNativeType(aexprArguments[i].getResultType()) == DataTypes.STRING))
		  {
			  appendExpression(oQueryBuilder, aexprArguments[i]);
		  }
		  else 
		  {
			  // Cast all arguments to VARCHAR(1024) if it is not String type
			  oQueryBuilder.append("CAST(");
			  appendExpression(oQueryBuilder, aexprArguments[i]);
			  oQueryBuilder.append(" AS VARCHAR(1024))");
		  }
	  }
	  
	  oQueryBuilder.append(")");
  }
  
  
  /**
   * Only VARIANCE aggregates are rewritten; every other aggregate goes to the base class.
   */
  protected void appendExpression(StringBuilder oQueryBuilder, AggregateExpression oAggregateExpression) throws Exception {
	  if (oAggregateExpression.getOperation() == AggregateOperations.VARIANCE)
		 appendVarianceAggregation(oQueryBuilder, oAggregateExpression);
	  else
		  super.appendExpression(oQueryBuilder, oAggregateExpression);
  }
  
  /**
   * Sample variance is built from sums and counts; e.g. x = 1, 2, 3 gives sum of squares 14, sum
   * 6, count 3, so (14 - 36/3)/(3 - 1) = 1.
   */
  private void appendVarianceAggregation(StringBuilder oQueryBuilder, AggregateExpression oAggregateExpression) throws Exception
  {

	  Expression oOperand = oAggregateExpression.getOperandExpression();
	  // The same operand object is reused in every sub-expression, so its SQL text appears several
	  // times in the output.
	  MathExpression oOperandSquared = new MathExpression(oOperand, Operator.MUL, oOperand);
		
	  AggregateExpression oSumOfOperandSquared = new AggregateExpression(oOperandSquared, AggregateOperations.SUM, null);
	  AggregateExpression oSumOfOperand = new AggregateExpression(oOperand, AggregateOperations.SUM, null);
	  
	  MathExpression oSquareOfSumOfOperand = new MathExpression(oSumOfOperand, Operator.MUL, oSumOfOperand);
	  
	  AggregateExpression oCountOfOperand = new AggregateExpression(oOperand, AggregateOperations.COUNT, null);
	  MathExpression oCountOfOperandMinusOne = new MathExpression(oCountOfOperand, Operator.SUB, new ConstantExpression(1));
	  
	  //Expanding 'variance(x)' into '(sum(x*x) - (sum(x) * sum(x))/count(x))/(count(x)-1)' 
	  
	  Expression oNumerator = new MathExpression(oSumOfOperandSquared, Operator.SUB, new MathExpression(oSquareOfSumOfOperand, Operator.DIV, oCountOfOperand));
	  Expression oExpression = new MathExpression(oNumerator, Operator.DIV, oCountOfOperandMinusOne);
	   
	  appendExpression(oQueryBuilder, oExpression);
  }
  
  /**
   * Datetime subtraction left minus right becomes DATEDIFF in seconds with the operands swapped,
   * so end - start renders as DATEDIFF(SQL_TSI_SECOND, start, end); the FieldID carries the
   * interval keyword as the first argument.
   */
  @Override
  protected void appendDateTimeMathExpression(StringBuilder oQueryBuilder, MathExpression oMathExpression) throws Exception {
      FunctionExpression oTimeStampDiffFunctionExpression = new FunctionExpression
    		  (CalculatedFieldFunction.DATEDIFF, 
    				  new Expression[]{				  
    				  	new FieldID("SQL_TSI_SECOND"),
    				  	oMathExpression.getRightOperand(), 
    				  	oMathExpression.getLeftOperand()
    				  });
      
      appendExpression(oQueryBuilder, oTimeStampDiffFunctionExpression);  	  
  }
  
  /**
   * AGO functions always throw a BeamException with the key AGOFunctionNotSupported instead of
   * producing SQL.
   */
  @Override
  protected void appendAGOFunctionExpression(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception{
	  throw new BeamException("AGOFunctionNotSupported");  	  
  }
  
}

/*
 * Holds the settings for an AGO post-processing step: a function expression, an optional
 * partition-by text, a subquery limit column and a time-unit function. hasAGO reports whether an
 * expression has been set, and the other members store and return values without checking them.
 */
package oracle.beam.common.dse;

import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.FunctionExpression;

public class AGOFunctionHelper extends PostProcessHelper {
  private FunctionExpression agoFunctionExpression;
  private String partitionBy;
  private String subQueryLimitColumn;
  private CalculatedFieldFunction timeunitFunction;
  /**
   * One builder per helper, reused by every call to getStringBuilder.
   */
  private StringBuilder builder = new StringBuilder();

  public AGOFunctionHelper() {
  }
  public boolean hasAGO(){
    return agoFunctionExpression != null;
  }

  public void setDetails(FunctionExpression agoFunctionExpression){
     this.agoFunctionExpression = agoFunctionExpression;
  }

  public FunctionExpression getAgoFunctionExpression() {
    return agoFunctionExpression;
  }

  public void setPartitionBy(String partitionBy) {
    this.partitionBy = partitionBy;
  }

  public String getPartitionBy() {
    return partitionBy;
  }

  /**
   * Whitespace-only text counts as absent, so "  " gives false.
   */
  public boolean isPartitionBYExists() {
    return partitionBy != null && partitionBy.trim().length() > 0;
  }

  public StringBuilder getStringBuilder() {
    // Clearing the builder discards text from any earlier call, so a caller must finish with one
    // result before asking again.
    builder.setLength(0);
    return builder;
  }

  public void setSubQueryLimitColumn(String subQueryLimitColumn) {
    this.subQueryLimitColumn = subQueryLimitColumn;
  }

  public String getSubQueryLimitColumn() {
    return subQueryLimitColumn;
  }

  public void setFunction(CalculatedFieldFunction function) {
    this.timeunitFunction = function;
  }

  public CalculatedFieldFunction getFunction() {
    return timeunitFunction;
  }
}

/*
 * Collects outlier settings for a query: one OutlierInfo per calculated field, a list of filter
 * Expressions and a single filter string. An Expression is either one OutlierExpression or a
 * CompositeExpression that joins two of them with a logical operator's name. OutlierInfo turns its
 * measure and aliases into AVG and STDDEV aggregate expressions. The getters return the live
 * lists, so callers share state with the helper.
 */
package oracle.beam.common.dse;

import java.util.ArrayList;
import java.util.List;

import oracle.beam.common.expressions.AggregateExpression;
import oracle.beam.common.expressions.AggregateOperations;
import oracle.beam.common.expressions.LogicalOperator;

public class OutlierHelper extends PostProcessHelper {

  /**
   * Kept in insertion order, and duplicate names are allowed.
   */
  private List<OutlierInfo> outliers = new ArrayList<OutlierInfo>();
  private List<Expression> expressions = new ArrayList<Expression>();
  private String filterExpression;

  public OutlierHelper() {
    super();
  }

  public void addOutlierInfo(OutlierInfo outlier){
    outliers.add(outlier);
  }

  public void addExpression(Expression expression){
    this.expressions.add(expression);
  }

  /**
   * Linear scan returning the first OutlierInfo whose name matches, or null if none does. A stored
   * entry with a null name throws NullPointerException when it is reached.
   */
  public OutlierInfo getOutlierInfo(String calculatedFieldName){
    OutlierInfo result = null;
    for(OutlierInfo current : outliers){
      if(current.getName().equals(calculatedFieldName)){
        result = current;
        break;
      }
    }
    return result;
  }

  /**
   * Returns the list itself, so additions by the caller change this helper.
   */
  public List<OutlierInfo> getOutliers() {
    return outliers;
  }

  public List<Expression> getExpressions() {
    return expressions;
  }

  /**
   * Counts outliers only; expressions are not included.
   */
  public int size(){
    return outliers.size();
  }

  public void setFilterExpression(String filterExpression) {
    this.filterExpression = filterExpression;
  }

  public String getFilterExpression() {
    return filterExpression;
  }

  /**
   * The name is stored but plays no part in getFilterExpression.
   */
  public static class OutlierExpression implements Expression{
    String name;
    String filterExpression;

    public OutlierExpression(String name, String filterExpression) {
      this.name = name;
      this.filterExpression = filterExpression;
    }

    public String getName() {
      return name;
    }

    @Override
    public String getFilterExpression() {
      return filterExpression;
    }
  }

  public static class CompositeExpression implements Expression{
    private OutlierExpression leftExpression;
    private OutlierExpression rightExpression;
    private LogicalOperator operator;

    public CompositeExpression(OutlierExpression leftExpression, OutlierExpression rightExpression,
                               LogicalOperator operator) {
      this.leftExpression = leftExpression;
      this.rightExpression = rightExpression;
      this.operator = operator;
    }

    public OutlierExpression getLeftExpression() {
      return leftExpression;
    }

    public OutlierExpression getRightExpression() {
      return rightExpression;
    }

    public LogicalOperator getOperator() {
      return operator;
    }

    @Override
    public String getFilterExpression() {
      // No parentheses are added. For example, left "a > 1", right "b < 2" and an operator named
      // AND give "a > 1 AND b < 2". A null side or operator throws NullPointerException.
      return leftExpression.getFilterExpression() + " "
             + getOperator().name() + " "
             + rightExpression.getFilterExpression();
    }
  }

  public interface Expression {
    public String getFilterExpression();
  }

  /**
   * Describes one outlier field: the measure it examines and the aliases used for its result, mean
   * and deviation columns.
   */
  public static class OutlierInfo {
    private String name;
    private String alias;
    /**
     * Stored and exposed only through its getter in this class.
     */
    private boolean isStdDevFromMean;
    private String avgAlias;
    private String deviationAlias;
    private String measure;

    public OutlierInfo(String name, String alias, String avgAlias,
                       String deviationAlias, String measure,
                       boolean isStdDevFromMean) {
      this.name = name;
      this.alias = alias;
      this.isStdDevFromMean = isStdDevFromMean;
      this.avgAlias = avgAlias;
      this.deviationAlias = deviationAlias;
      this.measure = measure;
    }


    public String getName() {
      return name;
    }

    public String getAlias() {
      return alias;
    }

    public String getAvgAlias() {
      return avgAlias;
    }

    public String getDeviationAlias() {
      return deviationAlias;
    }

    public String getMeasure() {
      return measure;
    }

    public boolean isIsStdDevFromMean() {
      return isStdDevFromMean;
    }

    public AggregateExpression getAVGExpression(){
      // Builds a new object on each call, averaging the measure under avgAlias.
      return new AggregateExpression(measure, AggregateOperations.AVG, avgAlias);
    }

    public AggregateExpression getSTDDEVExpression(){
      // Builds a new object on each call, taking the standard deviation of the measure under
      // deviationAlias.
      return new AggregateExpression(measure, AggregateOperations.STDDEV, deviationAlias);
    }
  }
}

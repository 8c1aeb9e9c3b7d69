/*
 * Specializes the shared query builder so that it writes query text in the CQL dialect. It
 * overrides the hooks that write literals, function names and arguments, aggregates, aliases, and
 * the FROM and WHERE parts; the base class calls these hooks as it walks the expression tree.
 * Functions the dialect cannot express throw a BeamException with the key
 * "FunctionNotSupportedInCQL". Whether the next condition starts with WHERE or AND is passed along
 * as a boolean: the FROM step returns it and the security filter pass threads it through each data
 * object. appendFunctionName opens some constructs that appendFunctionArguments completes, so the
 * switches in those two methods must stay in step.
 */
package oracle.beam.common.dse.sqltocql;

import java.io.Serializable;
import java.util.Map;

import oracle.beam.common.dse.Processor;
import oracle.beam.common.dse.StorageEngine;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.expressions.AggregateOperations;
import oracle.beam.common.expressions.CalculatedFieldFunction;
import oracle.beam.common.expressions.ComparisonOperator;
import oracle.beam.common.expressions.ConstantExpression;
import oracle.beam.common.expressions.DateTime;
import oracle.beam.common.expressions.Expression;
import oracle.beam.common.expressions.FieldID;
import oracle.beam.common.expressions.FunctionExpression;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.common.expressions.Operator;
import oracle.beam.common.modifier.Modifier;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.DerivedDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;
import oracle.beam.config.model.dataobject.PhysicalDataObject;
import oracle.beam.config.model.query.Filter;
import oracle.beam.config.model.query.FilterEntry;

public class QueryBuilder extends oracle.beam.common.dse.QueryBuilder {

    public QueryBuilder() {
        super();
    }

    /**
     * The storage engine argument is not stored anywhere, and the base class's no-argument
     * constructor runs implicitly.
     */
    public QueryBuilder(StorageEngine in_oStorageEngine) {
    }

    /**
     * Writes a literal in dialect form. A DateTime becomes a to_timestamp call with a matching
     * format. A String is wrapped in double quotes, with each embedded double quote doubled, so
     * a"b becomes "a""b". Any other value is left to the base class.
     */
    protected void appendStringizedValue(StringBuilder oQueryBuilder, Object oValue) throws Exception {
        if (oValue instanceof DateTime) {
            oQueryBuilder.append("to_timestamp('");
            // Use two digit year while generating the query
            oQueryBuilder.append(((DateTime) oValue).toString("yyMMddHHmmss"));
            oQueryBuilder.append("','yyMMddHHmmss')");
        } else if (oValue instanceof String) {
            oQueryBuilder.append("\"");
            oQueryBuilder.append(((String) oValue).replace("\"", "\"\""));
            oQueryBuilder.append("\"");
        } else {
            super.appendStringizedValue(oQueryBuilder, oValue);
        }
    }

    /**
     * Adds a constant _internal_id column only when the modifier has aggregates and exactly one
     * group info entry. In every other case nothing is written.
     */
    protected void appendInternalID(StringBuilder oQueryBuilder, Modifier md) {
        if (md.getContainsAggregates() && md.getGroupInfo().size() == 1) {
            oQueryBuilder.append(", 1 AS _internal_id");
        }
    }

    /**
     * Always writes the dialect's current-timestamp call and ignores any arguments on the
     * expression.
     */
    @Override
    protected void appendNowFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception {
        oQueryBuilder.append("systimestamp()");
    }

    /**
     * Writes only the function's name, or an opening prefix for it. Names the dialect spells
     * differently are translated here, and any function not listed falls through to the enum
     * constant's string form.
     */
    protected void appendFunctionName(StringBuilder oQueryBuilder, CalculatedFieldFunction eFunction) throws Exception {
        switch (eFunction) {
            case CEILING:
                oQueryBuilder.append("ceil");
                break;
            case LOG10:
                oQueryBuilder.append("log10");
                break;
            case IFNULL:
                oQueryBuilder.append("nvl");
                break;
            case SUBSTRING:
                oQueryBuilder.append("substr");
                break;
            case TRIMEND:
                oQueryBuilder.append("rtrim");
                break;
            case TRIMSTART:
                oQueryBuilder.append("ltrim");
                break;
            case CONCAT:
                oQueryBuilder.append("concat");
                break;
            case POWER:
                oQueryBuilder.append("pow");
                break;
            case FLOOR:
                oQueryBuilder.append("floor");
                break;
            case ROUND:
                oQueryBuilder.append("round");
                break;
            case UPPER:
                oQueryBuilder.append("upper");
                break;
            case LOWER:
                oQueryBuilder.append("lower");
                break;
            case LENGTH:
                oQueryBuilder.append("length");
                break;
            // All of these date parts use extract. The field to extract is chosen as the first
            // argument in appendFunctionArguments.
            case YEAR:
            case MONTH:
            case HOUR:
            case MINUTE:
            case SECOND:
            case DAYOFMONTH:
                oQueryBuilder.append("extract");
                break;
            case DAYNAME:
                oQueryBuilder.append("to_char");
                break;
            case DAYOFYEAR:
            case DAYOFWEEK:
            case WEEK:
                // Opens an integer conversion around to_char. The format string and a closing
                // parenthesis are added after the arguments in appendFunctionArguments.
                oQueryBuilder.append("to_int(to_char");
                break;
            case QUARTER:
                // Starts a decode over the extracted month. appendFunctionArguments closes the
                // extract and appends the month-to-quarter pairs.
                oQueryBuilder.append("decode(extract");
                break;
            case MONTHNAME:
                // Starts a case expression over the extracted month. appendFunctionArguments
                // closes the extract and appends the when arms.
                oQueryBuilder.append("(case extract");
                break;
            default:
                oQueryBuilder.append(eFunction);
                break;

        }
    }

    /**
     * Builds the argument list in three phases. It writes an optional leading date-field token,
     * then the arguments separated by commas through appendExpression, then an optional trailing
     * format or suffix that depends on the function.
     */
    protected void appendFunctionArguments(StringBuilder oQueryBuilder, CalculatedFieldFunction eFunction, Expression[] aexprArguments) throws Exception {
        // Pairs of month number and quarter, used as the remaining decode arguments. For example,
        // month 5 maps to 2 and month 12 maps to 4.
        String strQuarter = "1, 1, 2, 1, 3, 1, 4, 2, 5, 2, 6, 2, 7, 3, 8, 3, 9, 3, 10, 4, 11, 4, 12, 4";
        // When arms that map month numbers 1 to 12 to lowercase month names. Any other value gives
        // 'unknown', and end closes the case opened in appendFunctionName.
        String strMonthCaseStatement = "	when 1\n" +
                "		then 'january'\n" +
                "	when 2\n" +
                "		then 'february'\n" +
                "	when 3\n" +
                "		then 'march'\n" +
                "	when 4\n" +
                "		then 'april'\n" +
                "	when 5\n" +
                "		then 'may'\n" +
                "	when 6\n" +
                "		then 'june'\n" +
                "	when 7\n" +
                "		then 'july'\n" +
                "	when 8\n" +
                "		then 'august'\n" +
                "	when 9\n" +
                "		then 'september'\n" +
                "	when 10\n" +
                "		then 'october'\n" +
                "	when 11\n" +
                "		then 'november'\n" +
                "	when 12\n" +
                "		then 'december'\n" +
                "    else 'unknown'\n" +
                "   end";

        // The extract field is written as a double-quoted token followed by a comma, so that the
        // first real argument comes right after it.
        switch (eFunction) {
            case YEAR:
                oQueryBuilder.append("\"year\",");
                break;
            case MONTH:
                oQueryBuilder.append("\"month\",");
                break;
            case HOUR:
                oQueryBuilder.append("\"hour\",");
                break;
            case MINUTE:
                oQueryBuilder.append("\"minute\",");
                break;
            case SECOND:
                oQueryBuilder.append("\"second\",");
                break;
            case DAYOFMONTH:
                oQueryBuilder.append("\"day\",");
                break;
            case QUARTER:
            case MONTHNAME:
                // Both of these functions work from the month, so they extract the month first.
                oQueryBuilder.append("\"month\",");//for appending month
                break;
            default:
                break;
        }

        // A comma goes before every argument except the first. An empty argument array writes
        // nothing here, but the suffix below is still added.
        boolean bFirstIteration = true;

        for (int i = 0; i < aexprArguments.length; i++) {
            if (!bFirstIteration) {
                oQueryBuilder.append(",");
            }

            appendExpression(oQueryBuilder, aexprArguments[i]);

            bFirstIteration = false;
        }

        // These suffixes finish what appendFunctionName opened. to_char gets its format string,
        // and the to_char forms also close their own parenthesis.
        switch (eFunction) {
            case DAYNAME:
                oQueryBuilder.append(", 'Day'");
                break;
            case DAYOFYEAR:
                oQueryBuilder.append(", 'DDD')");
                break;
            case DAYOFWEEK:
                oQueryBuilder.append(", 'D')");
                break;
            case WEEK:
                oQueryBuilder.append(", 'WW')");
                break;
            case QUARTER:
                // Closes the extract call, then lists the month and quarter pairs as the rest of
                // the decode arguments.
                oQueryBuilder.append(")," + strQuarter);
                break;
            case MONTHNAME:
                oQueryBuilder.append(")\n" + strMonthCaseStatement);
                break;
            default:
                break;
        }
    }

    /**
     * Repeats the first argument as many times as the second argument says. It right-pads a single
     * space with the string up to length(s)*n+1 characters, then takes the result from position 2
     * to drop the leading space. For example, s="ab" and n=3 give width 7, then " ababab", then
     * "ababab". At least two arguments are needed.
     */
    protected void appendRepeatFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception {
        // Calculating amount to pad
        FunctionExpression oLengthExpression = new FunctionExpression(CalculatedFieldFunction.LENGTH, new Expression[] {oFunctionExpression.getArguments()[0]});
        MathExpression oAmountToPadExpression = new MathExpression(new MathExpression(oLengthExpression, Operator.MUL, oFunctionExpression.getArguments()[1]), Operator.ADD, new ConstantExpression(1));

        // The single space is written as a double-quoted literal, which matches how
        // appendStringizedValue writes strings in this dialect.
        oQueryBuilder.append("substr(rpad(\" \", ");
        appendExpression(oQueryBuilder, oAmountToPadExpression);
        oQueryBuilder.append(", ");
        appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[0]);
        oQueryBuilder.append("), 2)");
    }

    /**
     * Writes replace in method-call form, as arg0.replace(arg1, arg2), so the expression needs at
     * least three arguments.
     */
    protected void appendReplaceFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception {
        appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[0]);
        oQueryBuilder.append(".replace(");
        appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[1]);
        oQueryBuilder.append(", ");
        appendExpression(oQueryBuilder, oFunctionExpression.getArguments()[2]);
        oQueryBuilder.append(")");
    }

    /**
     * Writes no escape clause, so LIKE patterns are sent without one.
     */
    protected void appendEscapeForLike(StringBuilder oQueryBuilder, ComparisonOperator eOperator) throws Exception {
        return;
    }

    /**
     * Renames standard deviation, median and variance to the dialect's aggregate names. Every
     * other aggregate is left to the base class.
     */
    protected void appendAggregateOperation(StringBuilder oQueryBuilder, AggregateOperations eOperation) throws Exception {

        if (eOperation == AggregateOperations.STDDEV) {
            oQueryBuilder.append("standardDeviation");
        } else if (eOperation == AggregateOperations.MEDIAN){
            oQueryBuilder.append("median");
        } else if (eOperation == AggregateOperations.VARIANCE){
            oQueryBuilder.append("variance");
        } else{
            super.appendAggregateOperation(oQueryBuilder, eOperation);
        }
    }

    /**
     * Uses the modifier's own dataset ID without any translation.
     */
    public String getDatasetID(Modifier md) throws Exception {
        return md.getDatasetID();
    }

    /**
     * The entity name itself serves as the dataset ID.
     */
    public String getDatasetID(String entityName) throws Exception
    {
        return entityName;
    }

    public String getSubjectArea(Modifier md) {
        return md.getSubjectArea();
    }

    /**
     * Puts spaces on both sides of the alias so it can sit directly between other tokens.
     */
    protected void appendTableAlias(StringBuilder oStringBuilder, String strTableName) {
        oStringBuilder.append(" AS ");
        oStringBuilder.append(strTableName);
        oStringBuilder.append(" ");
    }

    /**
     * Writes the FROM clause, then the outlier inline view, then the logical object's own filter
     * if it has one. Returns true when no WHERE has been written yet, which tells later clauses
     * whether to start with WHERE or AND.
     */
    @Override
    protected boolean appendFromClauseforLogicalDataObject(StringBuilder oQueryBuilder, LogicalDataObject in_oLogicalDataObject, Modifier md, Processor processor) throws Exception{

        // This starts as true, so in this method the filter always opens with WHERE and never with
        // AND.
        boolean bAppendWhere = true;

        appendFromClause(oQueryBuilder, md);

        appendInlineViewForOutlier(processor, oQueryBuilder);

        Filter oFilter = in_oLogicalDataObject.getFilter();
        // A filter counts only if it has at least one entry or branch. Null lists are allowed here
        // and treated as empty.
        if (oFilter != null && ((oFilter.getEntries() != null && oFilter.getEntries().size() > 0) || (oFilter.getBranches() != null && oFilter.getBranches().size() > 0))) {

            if(bAppendWhere){
                oQueryBuilder.append(" WHERE (");
            } else{
                oQueryBuilder.append(" AND (");
            }

            bAppendWhere = false;
            appendExpression(oQueryBuilder, oFilter.getExpression());
            oQueryBuilder.append(")");
        }
        return bAppendWhere;
    }

    /**
     * For each physical data object, appends that object's own security filters. For a derived
     * object it also appends its parent's filters. The flag is passed along so that only the first
     * condition written starts with WHERE and all later ones start with AND.
     */
    @Override
    protected void appendSecurityFiltersforLogicalDataObject(StringBuilder oQueryBuilder, LogicalDataObject in_oLogicalDataObject, Modifier md, boolean bAppendWhere) throws Exception{

        for (PhysicalDataObject dataObject : in_oLogicalDataObject.getDataObjects()) {

            Map<String, Filter> oSecFilters = getSecurityFilters(dataObject.getName());
            bAppendWhere =  appendSecurityFilters(oQueryBuilder, oSecFilters, in_oLogicalDataObject, dataObject, bAppendWhere);

            if (dataObject instanceof DerivedDataObject) {
                String strParentDOConvertID = ((DerivedDataObject) dataObject).getParent().getName();
                Map<String, Filter> oParentSecFilters = getSecurityFilters(strParentDOConvertID);
                bAppendWhere = appendSecurityFilters(oQueryBuilder, oParentSecFilters, in_oLogicalDataObject, dataObject, bAppendWhere);
            }
        }
    }

    /**
     * Each role's filter becomes one parenthesized condition, and the updated WHERE flag is
     * returned. Unlike the check in the FROM step, entries and branches are read here without null
     * checks, so a non-null security filter must have both lists.
     */
    private boolean appendSecurityFilters(StringBuilder oQueryBuilder, Map<String, Filter> oSecFilters, LogicalDataObject oLogicalDataObject, PhysicalDataObject oDataObject, boolean bAppendWhere) throws Exception {
        if (oSecFilters != null && !oSecFilters.isEmpty()) {
            for (String roleName : oSecFilters.keySet()) {
                Filter oSecFilter = oSecFilters.get(roleName);
                if (oSecFilter != null && (oSecFilter.getEntries().size() > 0 || oSecFilter.getBranches().size() > 0)) {

                    if(bAppendWhere){
                        oQueryBuilder.append(" WHERE (");
                    } else{
                        oQueryBuilder.append(" AND (");
                    }

                    bAppendWhere = false;

                    // Filters for the default security role keep their column names. Filters for
                    // every other role are rewritten in place to the logical object's column
                    // identifiers, which changes the filter object itself.
                    if (!roleName.equals("BAM_DEFAULT_SECURITY")) {
                        updateColumnNames(oSecFilter, oLogicalDataObject, oDataObject.getName());
                    }

                    appendExpression(oQueryBuilder, oSecFilter.getExpression());
                    oQueryBuilder.append(")");
                }
            }
        }
        return bAppendWhere;
    }

    /**
     * Rewrites the column names (and column values) used in the filter and its branches to the
     * logical data object's unique column identifiers for the given physical data object.
     * Columns without such an identifier keep their name.
     *
     * @param in_oFilter
     * @param in_oLogicalDataObject
     * @param in_strPhysicalDOName
     * @throws Exception
     */
    private void updateColumnNames(Filter in_oFilter,  LogicalDataObject in_oLogicalDataObject, String in_strPhysicalDOName) throws Exception {
        // Walks the filter depth first: first this filter's own entries, then each nested branch,
        // recursively.
        for (FilterEntry oFilterEntry  : in_oFilter.getEntries()) {
            updateColumnNames(oFilterEntry, in_oLogicalDataObject, in_strPhysicalDOName);
        }
        for (Filter oFilter : in_oFilter.getBranches()) {
            updateColumnNames(oFilter, in_oLogicalDataObject, in_strPhysicalDOName);
        }
    }

    /**
     * The column is renamed only when the logical object has an identifier for it. The value is
     * renamed only when it is a column reference, and it is then replaced with a new FieldID.
     * Constant values are left untouched.
     */
    private void updateColumnNames(FilterEntry  in_oFilterEntry, LogicalDataObject in_oLogicalDataObject, String in_strPhysicalDOName) throws Exception {
        String strPhysicalColumn = in_oFilterEntry.getColumn();
        String strFilterColumn = in_oLogicalDataObject.getUniqueColumnIdentifier(in_strPhysicalDOName, strPhysicalColumn);
        if (strFilterColumn != null) {
            in_oFilterEntry.setColumn(strFilterColumn);
        }
        if (in_oFilterEntry.getValue() instanceof BeamDataObject.IColumn) {
            String strPhysicalValue = ((BeamDataObject.IColumn) in_oFilterEntry.getValue()).getName();
            String strFilterValue = in_oLogicalDataObject.getUniqueColumnIdentifier(in_strPhysicalDOName, strPhysicalValue);
            if (strFilterValue != null) {
                in_oFilterEntry.setValue(new FieldID(strFilterValue));
            }
        }
    }

    protected void appendPercentOfTotalExpression(StringBuilder oQueryBuilder, Expression oExpression) throws Exception {
        // Percent of total is not supported in this dialect, so any such expression fails and the
        // message names the aggregate.
        throw new BeamException("FunctionNotSupportedInCQL", new Serializable[] {AggregateOperations.PERCENTOFTOTAL.name()});
    }

    protected void appendDateAddFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception {
        throw new BeamException("FunctionNotSupportedInCQL", new Serializable[] {CalculatedFieldFunction.DATEADD.name()});
    }

    @Override
    protected void appendAGOFunctionExpression(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression)   throws Exception {
        throw new BeamException("FunctionNotSupportedInCQL", new Serializable[] {CalculatedFieldFunction.AGO.name()});
    }

    @Override
    protected void appendTimeStampDiffFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression)   throws Exception {
        throw new BeamException("FunctionNotSupportedInCQL", new Serializable[] {CalculatedFieldFunction.DATEDIFF.name()});
    }

    @Override
    protected void appendOutlierFunctionExpression(FunctionExpression oFunctionExpression, StringBuilder oQueryBuilder) throws Exception {
        // The error names the function actually passed in, so the message matches the outlier
        // variant that was used.
        throw new BeamException("FunctionNotSupportedInCQL", new Serializable[] {oFunctionExpression.getFunction().name()});
    }

    protected void appendRankFunction(StringBuilder oQueryBuilder, FunctionExpression oFunctionExpression) throws Exception {
        // Ranking is not supported, so any rank expression stops query generation with this error.
        throw new BeamException("FunctionNotSupportedInCQL", new Serializable[] {CalculatedFieldFunction.RANK.name()});
    }
}

/*
 * Parses a modifier XML into a query model with the builder and checks the parsed parts. These are
 * the query type, the data object, top N, the selected and calculated fields, the nested filter
 * tree, and the grouping levels and aggregates. It also checks that the topN measure becomes an
 * aggregate index. Clone must copy the filter. Malformed XML, an unknown element and an unknown
 * operator must each fail with a BEAM-10001 message.
 */
package oracle.beam.common.modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.expressions.AggregateExpression;
import oracle.beam.common.expressions.AggregateOperations;
import oracle.beam.common.expressions.ComparisonExpression;
import oracle.beam.common.expressions.ComparisonOperator;
import oracle.beam.common.expressions.LogicalExpression;
import oracle.beam.common.expressions.MathExpression;
import oracle.beam.commonquery.model.modifier.QueryModelBuilderImpl;
import oracle.beam.commonquery.model.modifier.QueryModelImpl;

import org.junit.Test;

public class ModifierFactoryTest
{
	/**
	 * The filter is OR(REGION = East, AND(QTY > 2, PRICE NOTNULL)). COUNT is the first aggregate
	 * and REVENUE the second, and AMOUNT is PRICE × QTY, kept out of the select list.
	 */
	private static final String c_strModifier =
		"<modifier type='GROUP' dataObject='Orders' queryName='Revenue' topN='2' topNMeasure='REVENUE'>" +
		" <select><field name='REGION'/>" +
		"  <calculated name='AMOUNT' inSelectList='false'><math op='MUL'><field name='PRICE'/><field name='QTY'/></math></calculated></select>" +
		" <filter><or><compare op='EQ'><field name='REGION'/><const>East</const></compare>" +
		"  <and><compare op='GT'><field name='QTY'/><const type='INTEGER'>2</const></compare><compare op='NOTNULL'><field name='PRICE'/></compare></and></or></filter>" +
		" <groupings><level><group column='REGION' sort='DESC'/></level>" +
		"  <aggregate id='COUNT'><agg op='COUNT'><field name='*'/></agg></aggregate>" +
		"  <aggregate id='REVENUE'><agg op='SUM'><field name='AMOUNT'/></agg></aggregate></groupings>" +
		"</modifier>";

	@Test
	public void aModifierHoldsWhatItsXmlSaysAndBecomesAQueryModel() throws Exception
	{
		QueryModelImpl oModel = (QueryModelImpl)new QueryModelBuilderImpl().createModelFromModifier(c_strModifier);
		Modifier oModifier = (Modifier)oModel.getModifier();
		assertSame(QueryType.GROUP, oModifier.getQueryType());
		assertEquals("Orders", oModifier.getDatasetID());
		assertEquals(2, oModifier.getTopN());
		assertEquals("REGION", oModifier.getRecordField()[0].getFieldName());

		CalculatedRecordFieldInfo oAmount = oModifier.getCalculatedField("AMOUNT");
		assertFalse(oAmount.isInSelectList());
		assertTrue(oAmount.getExpression() instanceof MathExpression);
		// A plain selected field is not a calculated field, so the lookup gives null.
		assertEquals(null, oModifier.getCalculatedField("REGION"));

		LogicalExpression oFilter = (LogicalExpression)oModifier.getFilterExpression();
		assertEquals("OR", oFilter.getOperator().toString());
		// The right side of the OR is the AND, whose right side is the NOTNULL test.
		LogicalExpression oRight = (LogicalExpression)oFilter.getRightExpression();
		assertSame(ComparisonOperator.NOTNULL, ((ComparisonExpression)oRight.getRightExpression()).getOperator());

		Groupings oGroupings = oModifier.getGroupInfo();
		// The last grouping level holds the REGION group and the aggregates.
		Group oLast = oGroupings.get(oGroupings.size() - 1);
		assertEquals("REGION", oLast.get(0).getColumnID());
		assertEquals("DESC", SortOrder.toString(oLast.get(0).getSortOrder()));
		// Index 1 is the second aggregate, REVENUE, which is a SUM.
		assertSame(AggregateOperations.SUM, ((AggregateExpression)oLast.getAggregates().get(1).getExpression()).getOperation());
		// topNMeasure names REVENUE, which resolves to its aggregate position, 1, because COUNT is
		// at 0.
		assertEquals(1, oModifier.getTopNMeasure());

		Modifier oClone = (Modifier)oModifier.clone();
		// The clone holds its own filter object with the same number of field arguments.
		assertNotSame(oModifier.getFilterExpression(), oClone.getFilterExpression());
		assertEquals(oModifier.getFilterExpression().getAllArguments().size(), oClone.getFilterExpression().getAllArguments().size());
	}

	@Test
	public void aMalformedModifierEndsInTheBuildersException() throws Exception
	{
		// An unclosed document, an element the parser does not know, and an unknown comparison
		// operator.
		for (String strXml : new String[] {"<modifier dataObject='Orders'><select>", "<modifier dataObject='Orders'><bogus/></modifier>",
			"<modifier dataObject='Orders'><filter><compare op='SIMILAR'><field name='A'/><const>1</const></compare></filter></modifier>"})
		{
			try
			{
				new QueryModelBuilderImpl().createModelFromModifier(strXml);
				fail(strXml);
			}
			catch (BeamException e)
			{
				assertTrue(e.getMessage().startsWith("BEAM-10001"));
			}
		}
	}
}

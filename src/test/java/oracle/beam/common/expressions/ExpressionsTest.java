/*
 * Exercises the expression classes. It collects a tree's field arguments, replaces a field with a
 * subtree, deep-clones the tree and combines filters with intersect. It also converts dates and
 * scalar values to and from text. The date test pins the default time zone to UTC and restores it
 * in a finally block, so the expected text does not depend on the machine's zone.
 */
package oracle.beam.common.expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.TimeZone;

import oracle.beam.common.exceptions.BeamRuntimeException;

import org.junit.Test;

public class ExpressionsTest
{
	@Test
	public void replaceAndGetAllArgumentsWalkTheWholeTree()
	{
		FieldID oPrice = new FieldID("Price");
		FieldID oQuantity = new FieldID("Quantity");
		FieldID oDiscount = new FieldID("Discount");
		Expression oTotal = new MathExpression(
			new FunctionExpression(CalculatedFieldFunction.ROUND, new Expression[] {new MathExpression(oPrice, Operator.MUL, oQuantity)}),
			Operator.SUB, oDiscount);
		// Fields are collected left to right through the nested math and function nodes: Price,
		// Quantity, Discount.
		ArrayList<FieldID> lstFields = oTotal.getAllArguments();
		assertEquals(3, lstFields.size());
		assertSame(oPrice, lstFields.get(0));
		assertSame(oDiscount, lstFields.get(2));

		FieldID oListPrice = new FieldID("ListPrice");
		// Replacing Price with ListPrice × 2 keeps three fields, with ListPrice in Price's first
		// place; the constant adds none.
		oTotal.replace(oPrice, new MathExpression(oListPrice, Operator.MUL, new ConstantExpression(2)));
		lstFields = oTotal.getAllArguments();
		assertEquals("ListPrice", lstFields.get(0).toString());
		assertEquals(3, lstFields.size());
		// A tree with no fields yields null, not an empty list.
		assertNull(new ConstantExpression(1).getAllArguments());

		Expression oCopy = oTotal.clone();
		// Replacing Quantity in the copy leaves two fields there and three in the original, so the
		// replacement does not reach the original tree.
		oCopy.replace(oCopy.getAllArguments().get(1), new ConstantExpression(5));
		assertEquals(3, oTotal.getAllArguments().size());
		assertEquals(2, oCopy.getAllArguments().size());
	}

	@Test
	public void intersectAndsTwoFilters()
	{
		FilterExpression oRegion = new ComparisonExpression(new FieldID("Region"), ComparisonOperator.EQ, new ConstantExpression("East"));
		FilterExpression oAmount = new ComparisonExpression(new FieldID("Amount"), ComparisonOperator.GT, new ConstantExpression(10));
		// intersect builds an AND node that holds the two filters themselves, not copies of them.
		LogicalExpression oBoth = (LogicalExpression) oRegion.intersect(oAmount);
		assertEquals("AND", oBoth.getOperator().toString());
		assertSame(oRegion, oBoth.getLeftExpression());
		assertSame(oAmount, oBoth.getRightExpression());
		assertTrue(oBoth.getFieldArguments().keySet().containsAll(java.util.Arrays.asList("Region", "Amount")));
	}

	@Test
	public void dateTimePrintsItsDefaultAndGivenFormats()
	{
		TimeZone oDefault = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try
		{
			DateTime oDate = new DateTime(1700000000123L);
			assertEquals("2023-11-14 22:13:20.123", oDate.toString());
			assertEquals("14/11/2023", oDate.toString("dd/MM/yyyy"));
			// Parsing the default text gives back an equal DateTime, milliseconds included.
			assertEquals(oDate, Convert.toDateTime(oDate.toString()));
		}
		finally
		{
			TimeZone.setDefault(oDefault);
		}
	}

	@Test
	public void convertParsesGoodInputAndRejectsBadInput()
	{
		// BigDecimal equality counts scale, so this also checks that the trailing zero of 12.50 is
		// kept.
		assertEquals(new BigDecimal("12.50"), Convert.toDecimal("12.50"));
		// The surrounding spaces of " 42 " are accepted.
		assertEquals(Integer.valueOf(42), Convert.toInteger(" 42 "));
		assertEquals(Long.valueOf(7000000000L), Convert.toLong("7000000000"));
		assertEquals(Double.valueOf(2.5), Convert.toDouble("2.5"));
		assertEquals(Boolean.TRUE, Convert.toBoolean("true"));
		assertSame(DBNull.value, DBNull.getValue());
		for (String strBad : new String[] {"12x", "yesterday"})
		{
			try
			{
				// Inputs starting with 1 go to toInteger and the rest to toDateTime. Each must
				// throw with a message that quotes the bad input.
				if (strBad.startsWith("1"))
					Convert.toInteger(strBad);
				else
					Convert.toDateTime(strBad);
				fail(strBad);
			}
			catch (BeamRuntimeException e)
			{
				assertTrue(e.getMessage().contains(strBad));
			}
		}
	}
}

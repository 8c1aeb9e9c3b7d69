/*
 * Checks the CQL that QueryBuilder renders from cqlModifier XML: a partitioned window, a
 * MATCH_RECOGNIZE pattern, ordering with a row limit, a nested source, a subject area, a constant
 * slide and stream wrapping. It also checks that an unknown window type is rejected.
 */
package oracle.beam.common.cql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class QueryBuilderTest
{
	@Test
	public void cqlModifiersRenderTheirWindowsPatternsAndSubqueries() throws Exception
	{
		QueryBuilder oBuilder = new QueryBuilder();
		// The &gt; in the define comes out as >, and the window's partition, rows and time
		// settings are joined inside one bracket after the source name.
		assertEquals("SELECT DISTINCT m.sym FROM Ticks[PARTITION BY sym ROWS 3 RANGE 1 MINUTES] MATCH_RECOGNIZE ( PARTITION BY sym MEASURES A.price AS p"
			+ " ALL MATCHES PATTERN (A B+) DURATION 10 seconds DEFINE B AS B.price > A.price ) AS m ORDER BY m.sym DESC ROWS 3",
			oBuilder.generateCQL("<cqlModifier><project distinct='true'><field>m.sym</field><orderBy rows='3'><sort order='desc'>m.sym</sort></orderBy></project>"
			+ "<source id='s1' dataObject='Ticks'/><window source='s1' type='partition' partitionBy='sym' rows='3' timeValue='1' timeUnit='minutes'/>"
			+ "<pattern source='s1' alias='m' allMatches='true' duration='10 seconds'><partitionBy>sym</partitionBy><measure>A.price AS p</measure>"
			+ "<expr>A B+</expr><define>B AS B.price &gt; A.price</define></pattern></cqlModifier>"));
		// The inner modifier becomes a parenthesized subquery named by its source alias x. Its
		// subject area prefixes the data object, and stream='rstream' wraps the whole statement.
		assertEquals("RSTREAM(SELECT * FROM (SELECT * FROM Markets.Ticks EVALUATE EVERY 10 SECONDS)[NOW] AS x)",
			oBuilder.generateCQL("<cqlModifier stream='rstream'><source id='q' alias='x'><cqlModifier subjectArea='Markets'><source id='t' dataObject='Ticks'/>"
			+ "<window source='t' type='constant-slide' slideValue='10' slideUnit='seconds'/></cqlModifier></source><window source='q' type='now'/></cqlModifier>"));
		try
		{
			oBuilder.generateCQL("<cqlModifier><source id='t' dataObject='T'/><window source='t' type='sliding'/></cqlModifier>");
			fail("read an unknown window type");
		}
		catch (IllegalArgumentException e)
		{
		}
	}
}

package oracle.beam.common.modifier;

/**
 * The kind of a query: a flat list of rows, grouped rows, a tree map (grouped with subtotals) or a CQL query.
 */
public enum QueryType
{
	FLAT, GROUP, TREEMAP, CQL
}

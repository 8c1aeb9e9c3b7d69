package oracle.beam.security;

/**
 * The kinds of resource that access is checked on.
 */
public enum BEAMResourceType
{
	/**
	 * Data objects are the only kind of resource listed.
	 */
	DATAOBJECT
}

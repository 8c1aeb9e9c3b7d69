package oracle.beam.config.model.security;

/**
 * What a user may do with a data object's rows; the definitions grant actions to roles.
 */
public enum Action
{
	/**
	 * The name() of an action goes into BEAMAccessViolationException's message arguments.
	 */
	SELECT,
	DELETE
}

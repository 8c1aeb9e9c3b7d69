package oracle.beam.security;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.config.model.security.Action;

/**
 * The current user may not do the action on the resource.
 */
public class BEAMAccessViolationException extends BeamException
{
	private static final long serialVersionUID = 1L;

	public BEAMAccessViolationException(Action in_eAction, String in_strResourceType, String in_strResourceName)
	{
		// The action must not be null; its name is the first message argument after the key.
		super("AccessViolation", in_eAction.name(), in_strResourceType, in_strResourceName);
	}
}

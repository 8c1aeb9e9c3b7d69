package oracle.beam.security;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.security.Action;

/**
 * Decides what the current user may do, from the grants in the definitions (ConfigSession).
 */
public class SecurityController
{
	/** Whether a role of the current user is granted the action on the data object. */
	public boolean isDataObjectAccessAllowed(String in_strDataObjectName, Action in_eAction) throws BeamException
	{
		// Reads through ConfigSession.getService() on each call; no answer is cached here.
		return ConfigSession.getService().isDataObjectAccessAllowed(in_strDataObjectName, in_eAction);
	}
}

/*
 * Reports a missing data object by fixing the resource key, so callers supply only the cause and
 * the message arguments.
 */
package oracle.beam.common.exceptions;

import java.io.Serializable;

/**
 * BeamException under the resource key "DataObjectNotFound".
 */
public class DataObjectNotFoundException extends BeamException
{
	private static final long serialVersionUID = 1L;

	public DataObjectNotFoundException(Throwable in_oCause, Serializable... in_oArgs)
	{
		super(in_oCause, "DataObjectNotFound", in_oArgs);
	}
}

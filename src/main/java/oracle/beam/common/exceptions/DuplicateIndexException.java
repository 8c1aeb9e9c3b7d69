/*
 * Reports a duplicate index by fixing the resource key, so callers pass only the cause and the
 * message arguments.
 */
package oracle.beam.common.exceptions;

import java.io.Serializable;

/**
 * BeamException under the resource key "DuplicateIndex".
 */
public class DuplicateIndexException extends BeamException
{
	private static final long serialVersionUID = 1L;

	public DuplicateIndexException(Throwable in_oCause, Serializable... in_oArgs)
	{
		super(in_oCause, "DuplicateIndex", in_oArgs);
	}
}

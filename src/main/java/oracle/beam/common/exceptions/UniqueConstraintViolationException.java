/*
 * Reports a violated unique constraint by fixing the resource key, so callers pass only the cause
 * and the message arguments.
 */
package oracle.beam.common.exceptions;

import java.io.Serializable;

/**
 * BeamException under the resource key "UniqueConstraintViolation".
 */
public class UniqueConstraintViolationException extends BeamException
{
	private static final long serialVersionUID = 1L;

	public UniqueConstraintViolationException(Throwable in_oCause, Serializable... in_oArgs)
	{
		super(in_oCause, "UniqueConstraintViolation", in_oArgs);
	}
}

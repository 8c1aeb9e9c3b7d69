/*
 * Reports an invalid use of a CLOB by fixing the resource key, so callers pass only the cause and
 * the message arguments.
 */
package oracle.beam.common.exceptions;

import java.io.Serializable;

/**
 * BeamException under the resource key "InvalidUseOfClob".
 */
public class InvalidUseOfClobException extends BeamException
{
	private static final long serialVersionUID = 1L;

	public InvalidUseOfClobException(Throwable in_oCause, Serializable... in_oArgs)
	{
		super(in_oCause, "InvalidUseOfClob", in_oArgs);
	}
}

package oracle.beam.common.exceptions;

import java.io.Serializable;

import oracle.beam.common.resources.Resource;
import oracle.beam.common.resources.bundles.Exceptions;

/**
 * An unchecked server error, with the same resource key and arguments as a BeamException.
 */
public class BeamRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unlike BeamException, this keeps neither the key nor the arguments; only the formatted
	 * message and the cause remain.
	 */
	public BeamRuntimeException(Throwable in_oCause, String in_strKey, Serializable... in_oArgs)
	{
		super(Resource.getString(Exceptions.BUNDLE, in_strKey, in_oArgs), in_oCause);
	}
}

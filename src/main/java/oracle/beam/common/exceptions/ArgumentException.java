package oracle.beam.common.exceptions;

/**
 * An argument that the code does not recognise.
 */
public class ArgumentException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The message is used as given; it is not looked up as a resource key.
	 */
	public ArgumentException(String in_strMessage)
	{
		super(in_strMessage);
	}
}

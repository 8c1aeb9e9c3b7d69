// Stand-in for Oracle CEP's oracle.cep.exceptions.CEPException (the CQL engine's checked error); not the vendor's code.
package oracle.cep.exceptions;

public class CEPException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** What went wrong; the callers test the names SYNTAX_ERROR, INVALID_ID_USED, RESERVED_WORD_ERROR and DDL_ERROR. */
	public enum ErrorCode
	{
		SYNTAX_ERROR, INVALID_ID_USED, RESERVED_WORD_ERROR, DDL_ERROR, QUERY_ALREADY_EXISTS, QUERY_NOT_FOUND
	}

	private final ErrorCode m_eErrorCode;

	public CEPException(ErrorCode in_eErrorCode, String in_strMessage)
	{
		super(in_eErrorCode.name() + ": " + in_strMessage);
		m_eErrorCode = in_eErrorCode;
	}

	public ErrorCode getErrorCode()
	{
		return m_eErrorCode;
	}
}

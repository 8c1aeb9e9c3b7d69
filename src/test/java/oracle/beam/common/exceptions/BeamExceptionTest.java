/*
 * Checks that a BeamException takes its numeric code and formatted message from the bundle entry
 * of its key, that a subclass keeps the cause it was given, and that a key without an entry gives
 * code -1.
 */
package oracle.beam.common.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.sql.SQLException;

import oracle.beam.common.resources.bundles.Exceptions;

import org.junit.Test;

public class BeamExceptionTest
{
	@Test
	public void codeAndMessageComeFromTheKeyAndArguments()
	{
		BeamException oException = new BeamException("CannotFindDataSource", "jdbc/Missing");
		assertEquals(10011, oException.getErrorCode());
		assertEquals("BEAM-10011: Cannot find the data source jdbc/Missing.", oException.getMessage());
		// Passing a null cause does not change the code looked up by key.
		assertEquals(Exceptions.getErrorCode("FunctionNotSupportedInCQL").intValue(),
			new BeamException((Throwable) null, "FunctionNotSupportedInCQL", "AGO").getErrorCode());
	}

	@Test
	public void subclassesCarryTheirOwnKeyAndCause()
	{
		SQLException oCause = new SQLException("ORA-00942");
		DataObjectNotFoundException oException = new DataObjectNotFoundException(oCause, "Orders");
		assertSame(oCause, oException.getCause());
		assertEquals("BEAM-10016: Data object Orders was not found.", oException.getMessage());
		assertEquals(-1, new BeamException("NoSuchKey").getErrorCode());
	}
}

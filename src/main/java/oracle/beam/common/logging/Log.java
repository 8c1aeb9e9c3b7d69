package oracle.beam.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's logging helpers: a logger per class and module, and the formats of thread ids and exceptions.
 */
public class Log
{
	public enum BeamLogModule
	{
		CommonQuery
	}

	private final Logger m_oLogger;

	public Log(String in_strClassName, BeamLogModule in_eModule)
	{
		m_oLogger = Logger.getLogger(in_strClassName);
	}

	public void log(Level in_oLevel, String in_strMessage, String in_strMethod)
	{
		// logp records the logger name as the source class and the method as given, instead of
		// inferring them from the stack.
		m_oLogger.logp(in_oLevel, m_oLogger.getName(), in_strMethod, in_strMessage);
	}

	public void log(Level in_oLevel, String in_strMessage, String in_strMethod, Throwable in_oThrown)
	{
		m_oLogger.logp(in_oLevel, m_oLogger.getName(), in_strMethod, in_strMessage, in_oThrown);
	}

	/** The prefix of a log message that names the current thread. */
	public static String tid()
	{
		return "[" + Thread.currentThread().getName() + "] ";
	}

	public static String formatException(Throwable in_oThrown)
	{
		StringWriter oWriter = new StringWriter();
		in_oThrown.printStackTrace(new PrintWriter(oWriter));
		return oWriter.toString();
	}

	/** The stack of the calling thread. */
	public static String formatStackTrace()
	{
		// The new Throwable's trace starts in this method, so its first frame is formatStackTrace.
		return formatException(new Throwable("Stack trace"));
	}

	public static String getExceptionLogMessage(Exception in_oException, String in_strWhere, Object[] in_oArgs)
	{
		// A null argument array prints as "null", while a null exception throws
		// NullPointerException in formatException.
		return "Exception in " + in_strWhere + Arrays.toString(in_oArgs) + ": " + formatException(in_oException);
	}
}

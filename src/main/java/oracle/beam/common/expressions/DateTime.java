package oracle.beam.common.expressions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date-time value. toString() gives yyyy-MM-dd HH:mm:ss.SSS, the form the query builders quote as a literal.
 */
public class DateTime extends Date
{
	private static final long serialVersionUID = 1L;

	public static final String c_strDefaultPattern = "yyyy-MM-dd HH:mm:ss.SSS";

	public DateTime()
	{
		super();
	}

	public DateTime(long in_lMillis)
	{
		super(in_lMillis);
	}

	@Override
	public String toString()
	{
		return toString(c_strDefaultPattern);
	}

	/** Formats with a java.text.SimpleDateFormat pattern. */
	public String toString(String in_strPattern)
	{
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe; the default
		// time zone applies.
		return new SimpleDateFormat(in_strPattern, Locale.US).format(this);
	}
}

/*
 * Turns parameter text into typed values: date-times by trying a fixed list of patterns, numbers
 * via BigDecimal or Double, and booleans from a small word set. Each failure becomes a
 * BeamRuntimeException under InvalidValueForType, with the text and the type name as arguments.
 * Null text passed to the numeric methods fails on trim and is caught the same way.
 */
package oracle.beam.common.expressions;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oracle.beam.common.exceptions.BeamRuntimeException;

/**
 * Parses parameter text into typed constants; text that is not of the type throws BeamRuntimeException.
 */
public final class Convert
{
	// DateTime.toString(), ISO forms, US forms, java.util.Date.toString()
	private static final String[] c_astrDatePatterns = {DateTime.c_strDefaultPattern, "yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
		"MM/dd/yyyy hh:mm:ss.SSS a", "MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy",
		"EEE MMM dd HH:mm:ss zzz yyyy"};

	private Convert()
	{
	}

	public static DateTime toDateTime(String in_strValue)
	{
		// Null becomes empty text, which fails every pattern and the digit test below.
		String strValue = in_strValue == null ? "" : in_strValue.trim();
		for (String strPattern : c_astrDatePatterns)
		{
			// A new formatter is made on each pass because SimpleDateFormat is not thread-safe.
			// Non-lenient parsing rejects out-of-range fields such as month 13.
			SimpleDateFormat oFormat = new SimpleDateFormat(strPattern, Locale.US);
			oFormat.setLenient(false);
			ParsePosition oPosition = new ParsePosition(0);
			Date oDate = oFormat.parse(strValue, oPosition);
			// Requiring the parse to end at the end of the text keeps a shorter pattern from
			// accepting the prefix of a longer value. The first pattern that consumes everything
			// wins, so the order of the patterns matters.
			if (oDate != null && oPosition.getIndex() == strValue.length())
				return new DateTime(oDate.getTime());
		}
		// Text of nine or more digits, optionally signed, is taken as milliseconds since the
		// epoch; shorter text such as "1000" fails.
		if (strValue.matches("-?\\d{9,}"))
			return new DateTime(Long.parseLong(strValue));
		throw invalid(in_strValue, DataTypes.DATETIME, null);
	}

	public static BigDecimal toDecimal(String in_strValue)
	{
		try
		{
			return new BigDecimal(in_strValue.trim());
		}
		catch (RuntimeException e)
		{
			throw invalid(in_strValue, DataTypes.DECIMAL, e);
		}
	}

	public static Double toDouble(String in_strValue)
	{
		try
		{
			return Double.valueOf(in_strValue.trim());
		}
		catch (RuntimeException e)
		{
			throw invalid(in_strValue, DataTypes.FLOAT, e);
		}
	}

	/** Whole numbers only; "12.0" is accepted, "12.5" is not. */
	public static Integer toInteger(String in_strValue)
	{
		try
		{
			// intValueExact throws ArithmeticException for a fraction or for a value beyond int
			// range, e.g. "3000000000". The catch turns that into the invalid-value error.
			return Integer.valueOf(new BigDecimal(in_strValue.trim()).intValueExact());
		}
		catch (RuntimeException e)
		{
			throw invalid(in_strValue, DataTypes.INTEGER, e);
		}
	}

	public static Long toLong(String in_strValue)
	{
		try
		{
			return Long.valueOf(new BigDecimal(in_strValue.trim()).longValueExact());
		}
		catch (RuntimeException e)
		{
			throw invalid(in_strValue, DataTypes.ITERID, e);
		}
	}

	/** true/false, yes/no, 1/0 (any case). */
	public static Boolean toBoolean(String in_strValue)
	{
		String strValue = in_strValue == null ? "" : in_strValue.trim().toLowerCase(Locale.ROOT);
		if (strValue.equals("true") || strValue.equals("yes") || strValue.equals("1"))
			return Boolean.TRUE;
		if (strValue.equals("false") || strValue.equals("no") || strValue.equals("0"))
			return Boolean.FALSE;
		throw invalid(in_strValue, DataTypes.BOOLEAN, null);
	}

	private static BeamRuntimeException invalid(String in_strValue, DataTypes in_eType, Throwable in_oCause)
	{
		return new BeamRuntimeException(in_oCause, "InvalidValueForType", new Serializable[] {in_strValue, in_eType.name()});
	}
}

// Stand-in for SQL functions of the vendor databases (Oracle, DB2, SQL Server, Spark SQL) that H2 lacks; not the
// vendor's code. The database stand-ins register these methods as H2 aliases (CREATE ALIAS ... FOR).
package standin.db;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import java.util.Locale;

public final class SqlFunctions
{
	private SqlFunctions()
	{
	}

	// Oracle TO_NUMBER(text)
	public static BigDecimal toNumber(String in_strText)
	{
		return in_strText == null ? null : new BigDecimal(in_strText.trim());
	}

	// Oracle MONTHS_BETWEEN(date1, date2): whole months when both days of month are equal or both are the last day
	// of their month, else the rest as a fraction of a 31-day month (time of day included)
	public static BigDecimal monthsBetween(Timestamp in_oDate1, Timestamp in_oDate2)
	{
		if (in_oDate1 == null || in_oDate2 == null)
		{
			return null;
		}
		LocalDateTime oDate1 = in_oDate1.toLocalDateTime();
		LocalDateTime oDate2 = in_oDate2.toLocalDateTime();
		long lMonths = (oDate1.getYear() - oDate2.getYear()) * 12L + oDate1.getMonthValue() - oDate2.getMonthValue();
		if (oDate1.getDayOfMonth() == oDate2.getDayOfMonth() || (isLastDayOfMonth(oDate1) && isLastDayOfMonth(oDate2)))
		{
			return BigDecimal.valueOf(lMonths);
		}
		double dDays = oDate1.getDayOfMonth() - oDate2.getDayOfMonth() +
			(oDate1.toLocalTime().toNanoOfDay() - oDate2.toLocalTime().toNanoOfDay()) / 86400e9;
		return BigDecimal.valueOf(lMonths + dDays / 31);
	}

	// Oracle ADD_MONTHS(date, n): the last day of a month stays the last day of the resulting month
	public static Timestamp addMonths(Timestamp in_oDate, int in_iMonths)
	{
		if (in_oDate == null)
		{
			return null;
		}
		LocalDateTime oDate = in_oDate.toLocalDateTime();
		LocalDateTime oResult = oDate.plusMonths(in_iMonths);
		if (isLastDayOfMonth(oDate))
		{
			oResult = oResult.withDayOfMonth(oResult.toLocalDate().lengthOfMonth());
		}
		return Timestamp.valueOf(oResult);
	}

	// Oracle NUMTOYMINTERVAL(n, 'YEAR' | 'MONTH')
	public static Period numToYmInterval(BigDecimal in_oAmount, String in_strUnit)
	{
		if (in_oAmount == null || in_strUnit == null)
		{
			return null;
		}
		// Any unit other than YEAR counts as months, whereas Oracle rejects units other than YEAR
		// and MONTH.
		BigDecimal oMonths = in_strUnit.trim().equalsIgnoreCase("YEAR") ? in_oAmount.multiply(BigDecimal.valueOf(12)) :
			in_oAmount;
		return Period.ofMonths(oMonths.setScale(0, RoundingMode.HALF_UP).intValueExact()).normalized();
	}

	// Oracle NUMTODSINTERVAL(n, 'DAY' | 'HOUR' | 'MINUTE' | 'SECOND')
	public static Duration numToDsInterval(BigDecimal in_oAmount, String in_strUnit)
	{
		if (in_oAmount == null || in_strUnit == null)
		{
			return null;
		}
		long lUnitNanos;
		switch (in_strUnit.trim().toUpperCase())
		{
			case "DAY":
				lUnitNanos = 86400_000_000_000L;
				break;
			case "HOUR":
				lUnitNanos = 3600_000_000_000L;
				break;
			case "MINUTE":
				lUnitNanos = 60_000_000_000L;
				break;
			case "SECOND":
				lUnitNanos = 1_000_000_000L;
				break;
			default:
				throw new IllegalArgumentException("NUMTODSINTERVAL: invalid unit " + in_strUnit);
		}
		return Duration.ofNanos(in_oAmount.multiply(BigDecimal.valueOf(lUnitNanos)).longValue());
	}

	// DB2 TIMESTAMP('yyyy-mm-dd hh:mm:ss.fff')
	public static Timestamp timestamp(String in_strText)
	{
		// Only the JDBC form yyyy-mm-dd hh:mm:ss[.f] parses; DB2 also reads
		// yyyy-mm-dd-hh.mm.ss.nnnnnn, which throws here.
		return in_strText == null ? null : Timestamp.valueOf(in_strText.trim());
	}

	// DB2 VARCHAR(text)
	public static String varchar(String in_strText)
	{
		return in_strText;
	}

	// BAM_WEEK(date) of the DB2 and SQL Server installations: the week of the year, weeks starting on Sunday and
	// week 1 holding January 1 (as DB2 WEEK and SQL Server DATEPART(WEEK))
	public static Integer bamWeek(Timestamp in_oDate)
	{
		if (in_oDate == null)
		{
			return null;
		}
		LocalDateTime oDate = in_oDate.toLocalDateTime();
		int iFirstWeekday = oDate.withDayOfYear(1).getDayOfWeek().getValue() % 7; // Sunday = 0
		return (oDate.getDayOfYear() - 1 + iFirstWeekday) / 7 + 1;
	}

	// SQL Server DATEPART(part, date); weekdays count from Sunday = 1 (us_english)
	public static Integer datePart(String in_strPart, Timestamp in_oDate)
	{
		if (in_strPart == null || in_oDate == null)
		{
			return null;
		}
		LocalDateTime oDate = in_oDate.toLocalDateTime();
		switch (in_strPart.trim().toUpperCase())
		{
			case "YEAR": case "YY": case "YYYY":
				return oDate.getYear();
			case "QUARTER": case "QQ": case "Q":
				return oDate.get(IsoFields.QUARTER_OF_YEAR);
			case "MONTH": case "MM": case "M":
				return oDate.getMonthValue();
			case "DAYOFYEAR": case "DY": case "Y":
				return oDate.getDayOfYear();
			case "DAY": case "DD": case "D":
				return oDate.getDayOfMonth();
			case "WEEK": case "WK": case "WW":
				return bamWeek(in_oDate);
			case "WEEKDAY": case "DW":
				return oDate.getDayOfWeek().getValue() % 7 + 1;
			case "HOUR": case "HH":
				return oDate.getHour();
			case "MINUTE": case "MI": case "N":
				return oDate.getMinute();
			case "SECOND": case "SS": case "S":
				return oDate.getSecond();
			case "MILLISECOND": case "MS":
				return oDate.get(ChronoField.MILLI_OF_SECOND);
			default:
				throw new IllegalArgumentException("DATEPART: invalid date part " + in_strPart);
		}
	}

	// SQL Server DATENAME(part, date): month and weekday names in English, other parts as numbers
	public static String dateName(String in_strPart, Timestamp in_oDate)
	{
		if (in_strPart == null || in_oDate == null)
		{
			return null;
		}
		LocalDateTime oDate = in_oDate.toLocalDateTime();
		switch (in_strPart.trim().toUpperCase())
		{
			case "MONTH": case "MM": case "M":
				return oDate.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
			case "WEEKDAY": case "DW":
				return oDate.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
			default:
				return String.valueOf(datePart(in_strPart, in_oDate));
		}
	}

	// Spark SQL DATE_FORMAT(timestamp, pattern): the time stamp as text in the pattern letters of java.time, as Spark
	// formats it (English names)
	public static String dateFormat(Timestamp in_oDate, String in_strPattern)
	{
		if (in_oDate == null || in_strPattern == null)
		{
			return null;
		}
		return DateTimeFormatter.ofPattern(in_strPattern, Locale.US).format(in_oDate.toLocalDateTime());
	}

	// SQL Server REPLICATE(text, n)
	public static String replicate(String in_strText, Integer in_oCount)
	{
		if (in_strText == null || in_oCount == null || in_oCount < 0)
		{
			return null;
		}
		return in_strText.repeat(in_oCount);
	}

	// Oracle RPAD(text, length, padding): the text cut or padded to the length with the padding repeated
	public static String rpad(String in_strText, Integer in_oLength, String in_strPadding)
	{
		// Oracle's two-argument RPAD pads with blanks; only the three-argument form is given here.
		if (in_strText == null || in_oLength == null || in_oLength < 1 || in_strPadding == null || in_strPadding.isEmpty())
		{
			return null;
		}
		StringBuilder oText = new StringBuilder(in_strText);
		while (oText.length() < in_oLength)
		{
			oText.append(in_strPadding);
		}
		return oText.substring(0, in_oLength);
	}

	private static boolean isLastDayOfMonth(LocalDateTime in_oDate)
	{
		return in_oDate.getDayOfMonth() == in_oDate.toLocalDate().lengthOfMonth();
	}
}

package oracle.beam.common.cql;

/**
 * A window on a source, rendered as Oracle CQL: [NOW], [RANGE UNBOUNDED], [ROWS n [SLIDE m]],
 * [RANGE n unit [ON field] [SLIDE m unit]], [PARTITION BY a, b ROWS n [RANGE t unit] [SLIDE m unit]],
 * [CURRENT PERIOD ('start', 'end') [ON field]]. A constant-slide window adds EVALUATE EVERY m unit to the statement.
 * Types: now, unbounded, rows, range (range-time), slide, partition, constant-slide, current-period.
 */
public class Window
{
	private String m_strType;
	private String m_strPartitionBy;
	private Integer m_oRows;
	private String m_strSlideUnit;
	private Integer m_oSlideValue;
	private String m_strTimeField;
	private String m_strTimeUnit;
	private Integer m_oTimeValue;
	private String m_strStartTime;
	private String m_strEndTime;

	public void setType(String in_strType)
	{
		m_strType = in_strType;
	}

	public void setPartitionBy(String in_strPartitionBy)
	{
		m_strPartitionBy = in_strPartitionBy;
	}

	public void setRows(Integer in_oRows)
	{
		m_oRows = in_oRows;
	}

	public void setSlideUnit(String in_strSlideUnit)
	{
		m_strSlideUnit = in_strSlideUnit;
	}

	public void setSlideValue(Integer in_oSlideValue)
	{
		m_oSlideValue = in_oSlideValue;
	}

	public void setTimeField(String in_strTimeField)
	{
		m_strTimeField = in_strTimeField;
	}

	public void setTimeUnit(String in_strTimeUnit)
	{
		m_strTimeUnit = in_strTimeUnit;
	}

	public void setTimeValue(Integer in_oTimeValue)
	{
		m_oTimeValue = in_oTimeValue;
	}

	public void setStartTime(String in_strStartTime)
	{
		m_strStartTime = in_strStartTime;
	}

	public void setEndTime(String in_strEndTime)
	{
		m_strEndTime = in_strEndTime;
	}

	private boolean isConstantSlide()
	{
		return "constant-slide".equalsIgnoreCase(m_strType);
	}

	/** "m unit" for a constant-slide window, else null. */
	String getEvaluateEvery()
	{
		// For example, slide value 10 with unit "seconds" gives "10 SECONDS", and a null unit
		// gives "10".
		return isConstantSlide() && m_oSlideValue != null ? m_oSlideValue + unit(m_strSlideUnit) : null;
	}

	private static String unit(String in_strUnit)
	{
		// The leading space lets the unit follow a number directly.
		return in_strUnit == null ? "" : " " + in_strUnit.toUpperCase();
	}

	@Override
	public String toString()
	{
		// The type compares case-insensitively.
		String strType = m_strType == null ? "" : m_strType.toLowerCase();
		StringBuilder oText = new StringBuilder();
		// The partition prefix comes before every type, including NOW and RANGE UNBOUNDED.
		if (m_strPartitionBy != null && !m_strPartitionBy.trim().isEmpty())
			oText.append("PARTITION BY ").append(m_strPartitionBy.trim()).append(" ");
		if (strType.equals("now"))
			oText.append("NOW");
		else if (strType.equals("unbounded"))
			oText.append("RANGE UNBOUNDED");
		else if (strType.equals("current-period"))
			oText.append("CURRENT PERIOD ('").append(m_strStartTime).append("', '").append(m_strEndTime).append("')");
		else
		{
			// Rows and a time range can both be written, e.g. "ROWS 5 RANGE 10 SECONDS" for a
			// partition window.
			if (m_oRows != null)
				oText.append("ROWS ").append(m_oRows).append(" ");
			if (m_oTimeValue != null)
				oText.append("RANGE ").append(m_oTimeValue).append(unit(m_strTimeUnit)).append(" ");
		}
		// ON is written only with a time range or a current period; a time field given alone is
		// dropped.
		if (m_strTimeField != null && (m_oTimeValue != null || strType.equals("current-period")))
			oText.append(" ON ").append(m_strTimeField);
		// A constant slide never writes SLIDE: its slide goes to EVALUATE EVERY through
		// getEvaluateEvery. SLIDE needs rows or a time range, and it takes a unit only with a time
		// range, so a rows window slides by a count.
		if (m_oSlideValue != null && !isConstantSlide() && (m_oRows != null || m_oTimeValue != null))
			oText.append(" SLIDE ").append(m_oSlideValue).append(m_oTimeValue != null ? unit(m_strSlideUnit) : "");
		// This collapses the doubled spaces from the appends, e.g. "ROWS 5  SLIDE 2" becomes "ROWS
		// 5 SLIDE 2". With no text left, no brackets are written at all.
		String strWindow = oText.toString().trim().replaceAll("\\s+", " ");
		return strWindow.isEmpty() ? "" : "[" + strWindow + "]";
	}
}

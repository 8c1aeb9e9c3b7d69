package oracle.beam.common.cql.modifier;

/**
 * A window on the source whose id is getSource(); the type is one of now, unbounded, rows, range (range-time), slide,
 * partition, constant-slide, current-period (see oracle.beam.common.cql.Window).
 */
public class WindowT
{
	String m_strSource;
	/**
	 * Kept as written. The factory checks it case-insensitively, and Window lowercases it when
	 * rendering.
	 */
	String m_strType;
	String m_strPartitionBy;
	/**
	 * The factory always sets this. Each field is null when its attribute is absent or blank.
	 */
	RangeParams m_oRangeParams;

	public String getSource()
	{
		return m_strSource;
	}

	public String getType()
	{
		return m_strType;
	}

	public String getPartitionBy()
	{
		return m_strPartitionBy;
	}

	public RangeParams getRangeParams()
	{
		return m_oRangeParams;
	}

	public static class RangeParams
	{
		Integer m_oRows;
		Integer m_oTimevalue;
		String m_strTimeunit;
		String m_strTimefield;
		Integer m_oSlidevalue;
		String m_strSlideunit;
		String m_strStarttime;
		String m_strEndtime;

		public Integer getRows()
		{
			return m_oRows;
		}

		public Integer getTimevalue()
		{
			return m_oTimevalue;
		}

		public String getTimeunit()
		{
			return m_strTimeunit;
		}

		public String getTimefield()
		{
			return m_strTimefield;
		}

		public Integer getSlidevalue()
		{
			return m_oSlidevalue;
		}

		public String getSlideunit()
		{
			return m_strSlideunit;
		}

		public String getStarttime()
		{
			return m_strStarttime;
		}

		public String getEndtime()
		{
			return m_strEndtime;
		}
	}
}

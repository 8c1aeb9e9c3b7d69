package oracle.beam.common.utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

import oracle.beam.common.expressions.DataTypes;

/**
 * Static helpers.
 */
public final class Utilities
{
	private Utilities()
	{
	}

	/** The data type of values of the Java class in_oClass, or null when it has none (or in_oClass is null). */
	public static DataTypes getRTSTypeFromNativeType(Class in_oClass)
	{
		if (in_oClass == null)
			return null;
		// Primitive class objects such as int.class match none of these checks and give null.
		if (in_oClass == String.class || in_oClass == Character.class)
			return DataTypes.STRING;
		if (in_oClass == Integer.class || in_oClass == Long.class || in_oClass == Short.class || in_oClass == Byte.class)
			return DataTypes.INTEGER;
		if (in_oClass == Double.class || in_oClass == Float.class)
			return DataTypes.FLOAT;
		if (in_oClass == BigDecimal.class || in_oClass == BigInteger.class)
			return DataTypes.DECIMAL;
		// Must come before the Date check: Timestamp extends java.util.Date and would otherwise be
		// typed DATETIME.
		if (Timestamp.class.isAssignableFrom(in_oClass))
			return DataTypes.TIMESTAMP;
		if (Date.class.isAssignableFrom(in_oClass))
			return DataTypes.DATETIME;
		if (in_oClass == Boolean.class)
			return DataTypes.BOOLEAN;
		return null;
	}
}

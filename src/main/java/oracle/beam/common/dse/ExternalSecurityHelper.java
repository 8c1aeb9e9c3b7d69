package oracle.beam.common.dse;

import java.util.function.BiFunction;

import oracle.beam.BeamProperties;
import oracle.beam.common.expressions.FilterExpression;

/**
 * Row security from outside the definitions: the setting beam.external.security.class may name a class
 * implementing BiFunction<String, String, FilterExpression> that is given a data object's name and owner and
 * answers the filter to add (or null). Without the setting there is no external row security.
 */
public class ExternalSecurityHelper
{
	private static final ExternalSecurityHelper s_oInstance = new ExternalSecurityHelper();

	public static ExternalSecurityHelper getInstance()
	{
		return s_oInstance;
	}

	/** The external security filter for the data object, or null. */
	@SuppressWarnings("unchecked")
	public FilterExpression getExternalSecurityFilter(String in_strDataObjectName, String in_strOwner) throws Exception
	{
		// The setting is read on every call, so a change takes effect on the next lookup.
		String strClass = BeamProperties.getProperty("beam.external.security.class");
		if (strClass == null)
			return null;
		BiFunction<String, String, FilterExpression> oProvider =
			(BiFunction<String, String, FilterExpression>)Class.forName(strClass).getDeclaredConstructor().newInstance();
		return oProvider.apply(in_strDataObjectName, in_strOwner);
	}
}

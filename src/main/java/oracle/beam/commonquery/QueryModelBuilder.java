package oracle.beam.commonquery;

import java.io.Serializable;

import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.modifier.IModifier;

/**
 * Makes query models from modifiers (objects or XML), SQL and CQL.
 */
public interface QueryModelBuilder extends Serializable
{
	/**
	 * Takes the modifier as XML; the overload below takes it as an object.
	 */
	QueryModel createModelFromModifier(String in_strModifierXml) throws BeamException;

	QueryModel createModelFromModifier(IModifier in_oModifier) throws BeamException;

	QueryModel createModelFromSQL(String in_strSql) throws BeamException;

	/** SQL to run on the data source that DataSourceHelper lists under in_strDataSourceName. */
	QueryModel createModelFromSQL(String in_strDataSourceName, String in_strSql) throws BeamException;

	/**
	 * Makes a model from CQL text rather than SQL.
	 */
	QueryModel createModelFromCQL(String in_strCql) throws BeamException;
}

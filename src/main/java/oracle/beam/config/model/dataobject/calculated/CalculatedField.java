package oracle.beam.config.model.dataobject.calculated;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.beam.common.expressions.Expression;
import oracle.beam.common.modifier.CalculatedRecordFieldInfo;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;

/**
 * A calculated field of a logical data object: a name and an expression over the logical columns.
 */
public class CalculatedField
{
	private final String m_strName;
	private final Expression m_oExpression;

	public CalculatedField(String in_strName, Expression in_oExpression)
	{
		m_strName = in_strName;
		m_oExpression = in_oExpression;
	}

	/** The calculated fields of the logical data object as record fields, by cleaned name, in definition order. */
	public static Map<String, CalculatedRecordFieldInfo> getCalculatedFieldInfo(LogicalDataObject in_oDataObject)
	{
		// A LinkedHashMap keeps definition order; when two names clean to the same key, the later
		// expression wins but keeps the earlier position.
		Map<String, CalculatedRecordFieldInfo> mapFields = new LinkedHashMap<String, CalculatedRecordFieldInfo>();
		for (CalculatedField oField : in_oDataObject.getCalculatedFields())
		{
			// The key and the field info both use the cleaned name, so lookups must clean names
			// the same way.
			String strName = BeamDataObject.cleanName(oField.m_strName);
			mapFields.put(strName, new CalculatedRecordFieldInfo(strName, oField.m_oExpression));
		}
		return mapFields;
	}
}

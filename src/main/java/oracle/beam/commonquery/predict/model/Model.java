/*
 * Abstract root of the model kinds. Jackson reads the modelType property and builds a
 * ClassificationModel, RegressionModel or AssociationRulesModel from it, then sets the private
 * fields directly. A modelType outside those three names, or none at all, makes reading fail. The
 * fields here are shared by all three kinds.
 */
package oracle.beam.commonquery.predict.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/** A prediction model as the ORE prediction scripts describe it in JSON; the property modelType picks the kind. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "modelType")
@JsonSubTypes({ @JsonSubTypes.Type(value = ClassificationModel.class, name = "classification"),
	@JsonSubTypes.Type(value = RegressionModel.class, name = "regression"),
	@JsonSubTypes.Type(value = AssociationRulesModel.class, name = "association") })
public abstract class Model
{
	// Together with modelVersion, this names the datastore that QueryBuilder builds for the model.
	private String modelName;
	private String modelVersion;
	private String dataObjectName;
	private String formula;
	private String targetColumn;
	private List<String> predictors;
	private Integer numberOfRows;
	// image is the only field here with a setter, so it can be set or replaced after the JSON has
	// been read.
	private String image;

	public String getModelName()
	{
		return modelName;
	}

	public String getModelVersion()
	{
		return modelVersion;
	}

	public String getDataObjectName()
	{
		return dataObjectName;
	}

	public String getFormula()
	{
		return formula;
	}

	public String getTargetColumn()
	{
		return targetColumn;
	}

	public List<String> getPredictors()
	{
		return predictors;
	}

	public Integer getNumberOfRows()
	{
		return numberOfRows;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String in_oImage)
	{
		image = in_oImage;
	}
}

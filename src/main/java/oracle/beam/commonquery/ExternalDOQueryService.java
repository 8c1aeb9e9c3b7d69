package oracle.beam.commonquery;

import java.sql.ResultSet;

import javax.sql.DataSource;

import oracle.beam.config.model.dataobject.ExternalDataObject;

/**
 * Browses and loads the tables of an external database behind external data objects.
 */
public interface ExternalDOQueryService
{
	/**
	 * Returns a service separate from this one, which takes its own init.
	 */
	ExternalDOQueryService getNewExternalDOQueryService() throws Exception;

	/**
	 * Each init overload is one way to reach the external database: by JNDI name, a DataSource, or
	 * driver and credentials.
	 */
	void init(String in_strJndiName) throws Exception;

	void init(DataSource in_oDataSource) throws Exception;

	void init(String in_strDriver, String in_strUserName, String in_strPassword, String in_strConnectionString) throws Exception;

	void destroy() throws Exception;

	/** The tables of the external schema, as XML. */
	String getTables() throws Exception;

	/** The columns of an external table, as XML. */
	String getColumns(String in_strExternalTableName) throws Exception;

	/**
	 * The caller closes the returned ResultSet when done with it.
	 */
	ResultSet getDataSet(String in_strExternalTableName) throws Exception;

	ResultSet getDataSet(ExternalDataObject in_oExternalDataObject) throws Exception;

	void insertDatSet(ExternalDataObject in_oExternalDataObject) throws Exception;

	void populateExternalDimDO(ExternalDataObject in_oExternalDataObject) throws Exception;

	int getRowCountFromExternalDO(ExternalDataObject in_oExternalDataObject) throws Exception;

	ResultSet executeQuery(QueryModel in_oModel) throws Exception;

	ResultSet executeQuery(QueryModel in_oModel, Object... in_oArgs) throws Exception;
}

package oracle.beam.common.client.service.persistence;

import oracle.beam.common.model.dataobject.DataObject;
import oracle.beam.common.model.operations.DataObjectOperations;

/**
 * The persistence session: the storage (flex table and view) of the data objects of the configuration.
 * A data object's storage is created on first use. Names may be data object names or cleaned names.
 */
public interface BeamPersistence
{
	/** The view that shows the data object's rows under its column names (for a logical data object, its join view). */
	String getDataObjectViewName(String in_strDataObjectName) throws Exception;

	/** The stored form of a physical, derived or external data object (an external one: its dimension data object). */
	DataObject getDataObjectByName(String in_strDataObjectName) throws Exception;

	/** Deletes all rows of the data object (and of the data objects derived from it). */
	void purgeAllDataObject(String in_strDataObjectName) throws Exception;

	/** Applies the operations in order: each insert adds one row. */
	void processDataObjectOperations(DataObjectOperations in_oOperations) throws Exception;
}

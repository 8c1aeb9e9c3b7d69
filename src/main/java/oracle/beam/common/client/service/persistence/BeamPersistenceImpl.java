/*
 * Every public method is synchronized and first calls getStorageEngine. That call drops the cached
 * data objects, logical views and registry flag whenever the factory hands out a different engine.
 * A name is resolved through its configuration definition. Physical definitions go through
 * getDataObject, which builds parents first and caches the result, while logical ones only get a
 * view through getLogicalViewName. Table and view ids come from getRegistryId, which reuses the id
 * already stored for a name. Inserts put the four system column values ahead of the caller's and
 * map each column to its flex column before binding.
 */
package oracle.beam.common.client.service.persistence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.beam.common.dse.StorageEngine;
import oracle.beam.common.dse.StorageEngineFactory;
import oracle.beam.common.exceptions.BeamException;
import oracle.beam.common.exceptions.DataObjectNotFoundException;
import oracle.beam.common.model.dataobject.Column;
import oracle.beam.common.model.dataobject.DataObject;
import oracle.beam.common.model.flextable.FlexTable;
import oracle.beam.common.model.operations.DataObjectInsertOperation;
import oracle.beam.common.model.operations.DataObjectOperations;
import oracle.beam.common.model.operations.DateColumn;
import oracle.beam.common.model.operations.IntegerColumn;
import oracle.beam.common.model.operations.StringColumn;
import oracle.beam.config.common.ConfigSession;
import oracle.beam.config.model.dataobject.BeamDataObject;
import oracle.beam.config.model.dataobject.BeamDataObject.IColumn;
import oracle.beam.config.model.dataobject.DerivedDataObject;
import oracle.beam.config.model.dataobject.ExternalDataObject;
import oracle.beam.config.model.dataobject.LogicalDataObject;
import oracle.beam.config.model.dataobject.PhysicalDataObject;

/**
 * The persistence session over the default storage engine (started on first need). Every data object it stores
 * has an id in the registry table BEAM_DATAOBJECT (ID, NAME). A physical data object gets the flex table
 * BEAM_FLEX_<id> (QueryBuilder.constructCreateFlexTableStatement) unless it is derived, then it shares its root's;
 * each gets the view BEAM_VIEW_<id> (constructCreateViewStatement). A logical data object gets the view
 * BEAM_LVIEW_<id> over its sources' views. An external data object is stored as its dimension data object.
 */
final class BeamPersistenceImpl implements BeamPersistence
{
	private static final Logger s_oLogger = Logger.getLogger(BeamPersistenceImpl.class.getName());
	private static final String c_strRegistryTable = "BEAM_DATAOBJECT";
	private static final String c_strLogicalViewPrefix = "BEAM_LVIEW_";
	/** The flex columns of each type that a flex table has at least, so that derived data objects find room. */
	private static final int c_iMinFlexColumnCount = 10;
	/**
	 * These names are reserved: createDataObject skips definition columns with the same name,
	 * compared case-insensitively, and processDataObjectOperations fills them for every row.
	 */
	private static final List<Column> c_lstSystemColumns = Arrays.asList(DataObject.getIdColumn(), DataObject.getHierarchyColumn(),
		DataObject.getCreatedColumn(), DataObject.getModifiedColumn());

	/**
	 * Keyed by the name a data object is stored under, which for an external data object is its
	 * dimension name. A lookup by the external name therefore misses here and is resolved through
	 * getDataObject each time.
	 */
	private final Map<String, DataObject> m_mapDataObjects = new HashMap<String, DataObject>();
	/**
	 * Maps a logical data object name to its BEAM_LVIEW_ view, so each view is created once per
	 * engine.
	 */
	private final Map<String, String> m_mapLogicalViews = new HashMap<String, String>();
	/**
	 * Set once the registry table is known to exist, so the metadata check runs only once per
	 * engine.
	 */
	private boolean m_bRegistryReady = false;
	private StorageEngine m_oEngine = null;

	public synchronized String getDataObjectViewName(String in_strDataObjectName) throws Exception
	{
		getStorageEngine();
		// Only a name that is not yet cached consults the definition, because cached entries all
		// come from physical definitions. A logical definition gets its join view, and everything
		// else gets the stored data object's view.
		if (!m_mapDataObjects.containsKey(in_strDataObjectName))
		{
			BeamDataObject oDefinition = findDefinition(in_strDataObjectName);
			if (oDefinition instanceof LogicalDataObject)
				return getLogicalViewName((LogicalDataObject)oDefinition);
		}
		return getDataObjectByName(in_strDataObjectName).getViewName();
	}

	public synchronized DataObject getDataObjectByName(String in_strDataObjectName) throws Exception
	{
		getStorageEngine();
		DataObject oDataObject = m_mapDataObjects.get(in_strDataObjectName);
		if (oDataObject != null)
			return oDataObject;
		BeamDataObject oDefinition = findDefinition(in_strDataObjectName);
		// Anything that is not a PhysicalDataObject, such as a logical data object, is refused
		// with OperationNotSupported instead of being stored.
		if (!(oDefinition instanceof PhysicalDataObject))
			throw new BeamException("OperationNotSupported", "getDataObjectByName(" + in_strDataObjectName + ") of a logical data object");
		return getDataObject((PhysicalDataObject)oDefinition);
	}

	public synchronized void purgeAllDataObject(String in_strDataObjectName) throws Exception
	{
		DataObject oDataObject = getDataObjectByName(in_strDataObjectName);
		StorageEngine oEngine = getStorageEngine();
		execute(oEngine, oEngine.getQueryBuilder().constructDeleteAllStatement(oDataObject));
	}

	public synchronized void processDataObjectOperations(DataObjectOperations in_oOperations) throws Exception
	{
		StorageEngine oEngine = getStorageEngine();
		// One timestamp serves as both the created and the modified value for every row of the
		// batch.
		Date oNow = new Date();
		for (DataObjectInsertOperation oOperation : in_oOperations.getOperations())
		{
			DataObject oDataObject = getDataObjectByName(oOperation.getDataObjectName());
			// The id is the flex table's current maximum plus one, read per row, so earlier
			// inserts of the same batch are counted. A derived data object shares its root's table
			// and so shares its id sequence. Example: ids 1 to 3 present give 4, and the next row
			// gets 5.
			long lRowId = nextRowId(oEngine, oDataObject.getFlexTable());
			List<oracle.beam.common.model.operations.Column> lstValues = new ArrayList<oracle.beam.common.model.operations.Column>();
			lstValues.add(new IntegerColumn(DataObject.getIdColumn().getName(), lRowId));
			lstValues.add(new StringColumn(DataObject.getHierarchyColumn().getName(), oDataObject.getHierarchy()));
			lstValues.add(new DateColumn(DataObject.getCreatedColumn().getName(), oNow));
			lstValues.add(new DateColumn(DataObject.getModifiedColumn().getName(), oNow));
			// The four system values come first, then the caller's columns in their given order;
			// the example host's six columns make ten values and ten binds.
			lstValues.addAll(oOperation.getInsertColumns());

			StringBuilder oColumns = new StringBuilder();
			StringBuilder oBinds = new StringBuilder();
			for (int i = 0; i < lstValues.size(); i++)
			{
				Column oColumn = oDataObject.getColumn(lstValues.get(i).getName());
				// An unknown column name stops the batch with DataObjectColumnNotFound, and the
				// operations before it have already been executed.
				if (oColumn == null)
					throw new BeamException("DataObjectColumnNotFound", lstValues.get(i).getName(), oDataObject.getName());
				oColumns.append(i == 0 ? "" : ",").append(oColumn.getFlexColumnName());
				oBinds.append(i == 0 ? "?" : ",?");
			}
			oEngine.executeNonQuery("INSERT INTO " + oDataObject.getFlexTableName() + " (" + oColumns + ") VALUES (" + oBinds + ")",
				lstValues.toArray(new oracle.beam.common.model.operations.Column[0]));
			if (oOperation.isReturnId())
				oOperation.setId(lRowId);
		}
	}

	/** The stored data object of a physical definition; an external one's is its dimension data object. */
	private DataObject getDataObject(PhysicalDataObject in_oDefinition) throws Exception
	{
		String strName = in_oDefinition.getName();
		PhysicalDataObject oDefinition = in_oDefinition;
		// An external data object with a dimension name is stored under that name. A dimension
		// that is separately defined as a non-external physical data object supplies the
		// definition; otherwise the external definition's own columns are used.
		if (in_oDefinition instanceof ExternalDataObject && ((ExternalDataObject)in_oDefinition).getDimDOName() != null)
		{
			// the dimension data object is defined on its own, or has the external data object's columns
			strName = ((ExternalDataObject)in_oDefinition).getDimDOName();
			BeamDataObject oDimension = ConfigSession.getService().findDataObjectByName(strName);
			if (oDimension instanceof PhysicalDataObject && !(oDimension instanceof ExternalDataObject))
			{
				oDefinition = (PhysicalDataObject)oDimension;
				strName = oDimension.getName();
			}
		}
		DataObject oDataObject = m_mapDataObjects.get(strName);
		if (oDataObject == null)
		{
			// A derived data object needs its parent built first, for the parent's flex table and
			// used column indexes. This recurses up to the root, caching each level.
			DataObject oParent = oDefinition instanceof DerivedDataObject ?
				getDataObject((PhysicalDataObject)((DerivedDataObject)oDefinition).getParent()) : null;
			oDataObject = createDataObject(strName, oDefinition, oParent);
			m_mapDataObjects.put(strName, oDataObject);
		}
		return oDataObject;
	}

	/**
	 * Lays the definition's columns (those its parent lacks) into the flex columns of their types after the parent's,
	 * creates the flex table of a root data object if the database lacks it, and (re)creates the view.
	 */
	private DataObject createDataObject(String in_strName, PhysicalDataObject in_oDefinition, DataObject in_oParent) throws Exception
	{
		StorageEngine oEngine = getStorageEngine();
		long lId = getRegistryId(oEngine, in_strName);

		// Names are compared in upper case, so a definition column that differs only in case from
		// a parent or system column is skipped rather than added twice.
		List<String> lstTaken = new ArrayList<String>();
		Map<String, Integer> mapLastIndex = new HashMap<String, Integer>();
		for (Column oColumn : in_oParent != null ? in_oParent.getColumns() : new ArrayList<Column>())
		{
			lstTaken.add(oColumn.getName().toUpperCase());
			mapLastIndex.merge(oColumn.getFlexColumnPrefix(), oColumn.getFlexColumnIndex(), Math::max);
		}
		for (Column oColumn : c_lstSystemColumns)
			lstTaken.add(oColumn.getName().toUpperCase());
		List<Column> lstLocalColumns = new ArrayList<Column>();
		for (IColumn oDefinitionColumn : in_oDefinition.getColumns())
		{
			String strColumnName = oDefinitionColumn.getCleanedName();
			if (lstTaken.contains(strColumnName.toUpperCase()))
				continue;
			lstTaken.add(strColumnName.toUpperCase());
			String strPrefix = oDefinitionColumn.getDataType().adcDataType();
			// merge starts an absent prefix at 1 and otherwise adds 1. Example: a parent using
			// indexes 1 and 3 of a prefix leaves 3, so the new columns of that type get 4, then 5.
			lstLocalColumns.add(new Column(strColumnName, strPrefix, mapLastIndex.merge(strPrefix, 1, Integer::sum), false, null));
		}

		FlexTable oFlexTable = in_oParent != null ? in_oParent.getFlexTable() : null;
		if (oFlexTable == null)
		{
			Map<String, Integer> mapCounts = new HashMap<String, Integer>();
			// A root's table gets, per type, the larger of 10 and the highest index needed: 12
			// columns of one type give 12 slots, while 3 give 10.
			for (Column oType : DataObject.COLUMN_TYPES)
				mapCounts.put(oType.getFlexColumnPrefix(), Math.max(c_iMinFlexColumnCount, mapLastIndex.getOrDefault(oType.getFlexColumnPrefix(), 0)));
			oFlexTable = new FlexTable(lId, mapCounts);
		}
		for (Map.Entry<String, Integer> oLastIndex : mapLastIndex.entrySet())
		{
			// A derived data object must fit into its root's existing table: with 10 slots of a
			// type, an 11th column of that type raises FlexTableFull.
			if (oLastIndex.getValue() > oFlexTable.getFlexColumnCount(oLastIndex.getKey()))
				throw new BeamException("FlexTableFull", in_strName, oFlexTable.getName(), oLastIndex.getKey());
		}

		DataObject oDataObject = new DataObject(lId, in_strName, BeamDataObject.cleanName(in_strName), in_oParent, oFlexTable, lstLocalColumns);
		// The flex table is created only for a root and only when the database lacks it, so an
		// existing table and its rows are kept. The view statement runs every time a data object
		// is built.
		if (in_oParent == null && !tableExists(oEngine, oFlexTable.getName()))
			execute(oEngine, oEngine.getQueryBuilder().constructCreateFlexTableStatement(oDataObject));
		execute(oEngine, oEngine.getQueryBuilder().constructCreateViewStatement(oDataObject));
		return oDataObject;
	}

	private String getLogicalViewName(LogicalDataObject in_oDefinition) throws Exception
	{
		String strViewName = m_mapLogicalViews.get(in_oDefinition.getName());
		if (strViewName == null)
		{
			StorageEngine oEngine = getStorageEngine();
			// The view name carries the registry id, so id 7 gives BEAM_LVIEW_7.
			strViewName = c_strLogicalViewPrefix + getRegistryId(oEngine, in_oDefinition.getName());
			execute(oEngine, oEngine.getQueryBuilder().constructCreateViewStatement(in_oDefinition, strViewName, in_oDefinition.isIncludeCFinView()));
			m_mapLogicalViews.put(in_oDefinition.getName(), strViewName);
		}
		return strViewName;
	}

	/** The data object's id in the registry table, registering it (and creating the table) when needed. */
	private long getRegistryId(StorageEngine in_oEngine, String in_strName) throws Exception
	{
		// The metadata check runs only until the flag is set, and the flag is set whether the
		// table was found or created.
		if (!m_bRegistryReady && !tableExists(in_oEngine, c_strRegistryTable))
		{
			execute(in_oEngine, "CREATE TABLE " + c_strRegistryTable + " (ID " + in_oEngine.convertFlexToSQLTypeString("LONG") + ", NAME "
				+ in_oEngine.convertFlexToSQLTypeString("LONGSTRING") + ", CONSTRAINT " + c_strRegistryTable + "_PK PRIMARY KEY (ID))");
		}
		m_bRegistryReady = true;
		Long oId = queryLong(in_oEngine, "SELECT ID FROM " + c_strRegistryTable + " WHERE NAME=?", in_strName);
		if (oId == null)
		{
			// A new name gets the highest id plus one, or 1 on an empty registry: ids 1 to 4 give
			// 5.
			Long oLastId = queryLong(in_oEngine, "SELECT MAX(ID) FROM " + c_strRegistryTable);
			oId = oLastId == null ? 1L : oLastId + 1;
			in_oEngine.executeNonQuery("INSERT INTO " + c_strRegistryTable + " (ID, NAME) VALUES (?,?)",
				new IntegerColumn("ID", oId), new StringColumn("NAME", in_strName));
		}
		return oId;
	}

	private long nextRowId(StorageEngine in_oEngine, FlexTable in_oFlexTable) throws Exception
	{
		Long oLastId = queryLong(in_oEngine, "SELECT MAX(" + DataObject.getIdColumn().getFlexColumnName() + ") FROM " + in_oFlexTable.getName());
		// MAX over an empty table yields NULL, which queryLong turns into null, so the first row
		// gets id 1.
		return oLastId == null ? 1 : oLastId + 1;
	}

	private static BeamDataObject findDefinition(String in_strDataObjectName) throws Exception
	{
		BeamDataObject oDefinition = ConfigSession.getService().findDataObjectByName(in_strDataObjectName);
		if (oDefinition == null)
			throw new DataObjectNotFoundException(null, in_strDataObjectName);
		return oDefinition;
	}

	/** The default storage engine; when it is another than before (restarted), what was known of the old one is dropped. */
	private StorageEngine getStorageEngine() throws Exception
	{
		if (!StorageEngineFactory.haveInstance())
			StorageEngineFactory.startup();
		StorageEngine oEngine = StorageEngineFactory.getInstance();
		// Engines are compared by identity. A different instance means the cached data objects and
		// views belong to the old one, so every cache is cleared and the registry is checked
		// again.
		if (oEngine != m_oEngine)
		{
			m_mapDataObjects.clear();
			m_mapLogicalViews.clear();
			m_bRegistryReady = false;
			m_oEngine = oEngine;
		}
		return oEngine;
	}

	private static void execute(StorageEngine in_oEngine, String in_strStatement) throws Exception
	{
		if (s_oLogger.isLoggable(Level.FINE))
			s_oLogger.fine("Data object storage: " + in_strStatement);
		// Runs with no bind values, and the statement is logged only when FINE is enabled.
		in_oEngine.executeNonQuery(in_strStatement, new oracle.beam.common.model.operations.Column[0]);
	}

	/** The first column of the first row as a long, or null when there is no row or the value is NULL. */
	private static Long queryLong(StorageEngine in_oEngine, String in_strQuery, Object... in_oParameters) throws Exception
	{
		ResultSet oResultSet = in_oEngine.executeQuery(in_strQuery, in_oParameters);
		try
		{
			// getLong returns 0 for an SQL NULL, so getObject is checked first to tell NULL apart
			// from a real 0.
			return oResultSet.next() && oResultSet.getObject(1) != null ? Long.valueOf(oResultSet.getLong(1)) : null;
		}
		finally
		{
			oResultSet.close();
		}
	}

	private static boolean tableExists(StorageEngine in_oEngine, String in_strTableName) throws Exception
	{
		Connection oConnection = in_oEngine.getConnection();
		// The table name is passed as the name pattern. The result set is closed before the
		// finally block hands the connection back to the engine.
		try (ResultSet oTables = oConnection.getMetaData().getTables(null, null, in_strTableName, null))
		{
			return oTables.next();
		}
		finally
		{
			in_oEngine.closeConnection(oConnection);
		}
	}
}

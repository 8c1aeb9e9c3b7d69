/*
 * Wraps a JDBC result set together with the statement and connection that produced it, so a caller
 * handed only the result set can still release all three with one close. The constructor keeps the
 * three objects as given. close() shuts them in dependency order, result set first and connection
 * last, and collects failures instead of stopping at the first one. Every other ResultSet method
 * forwards unchanged to the wrapped result set, so cursor position, warnings, null tracking and
 * updatability are exactly those of the driver's result set. The proxy adds no state beyond the
 * three references.
 */
package oracle.beam.commonquery.execution;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set that owns the statement and connection it came from: closing it closes all three.
 * Every other call goes to the wrapped result set.
 */
public class ResultSetProxy implements ResultSet
{
	/**
	 * Closed last in close(), after the statement and result set that depend on it; it may be
	 * null, in which case close() skips it.
	 */
	private final Connection m_oConnection;
	/**
	 * Not necessarily the object getStatement() returns, since that call asks the wrapped result
	 * set; this reference is read only by close().
	 */
	private final Statement m_oStatement;
	/**
	 * Target of every forwarded call; unlike in close(), the forwarding methods dereference it
	 * without a null check, so a null here makes any of them throw NullPointerException.
	 */
	private final ResultSet m_oResultSet;

	/**
	 * Stores the references without checking them: nothing verifies that in_oResultSet came from
	 * in_oStatement or that the statement belongs to in_oConnection, and close() closes whichever
	 * three objects were passed.
	 */
	public ResultSetProxy(Connection in_oConnection, Statement in_oStatement, ResultSet in_oResultSet)
	{
		m_oConnection = in_oConnection;
		m_oStatement = in_oStatement;
		m_oResultSet = in_oResultSet;
	}

	/** Closes the result set, then the statement, then the connection; the first failure is thrown after all three. */
	@Override
	public void close() throws SQLException
	{
		// Holds the first failure, and later failures are attached to it with addSuppressed so
		// none is lost. Example: if the statement's close throws SQLException A and the
		// connection's close throws IllegalStateException B, the caller receives A with B among
		// its suppressed exceptions.
		SQLException oFirst = null;
		// The result set depends on the statement and the statement on the connection, so each is
		// closed before the object it came from.
		AutoCloseable[] aResources = {m_oResultSet, m_oStatement, m_oConnection};
		for (AutoCloseable oResource : aResources)
		{
			// Catching per resource keeps the loop going, so a result set whose close fails still
			// lets the statement and connection be closed rather than left open.
			try
			{
				// A null entry is skipped, so a proxy built without a statement or connection
				// still closes the parts it has.
				if (oResource != null)
					oResource.close();
			}
			catch (Exception e)
			{
				// A non-SQL exception, such as a RuntimeException from a driver, is wrapped in
				// SQLException so the method keeps its declared throws clause.
				if (oFirst == null)
					oFirst = e instanceof SQLException ? (SQLException)e : new SQLException(e);
				else
					oFirst.addSuppressed(e);
			}
		}
		// Thrown only after all three closes were attempted. A second close() repeats all three
		// calls, and JDBC defines closing an already closed result set, statement or connection as
		// a no-op.
		if (oFirst != null)
			throw oFirst;
	}

	/**
	 * Needs a scrollable result set, because on TYPE_FORWARD_ONLY the driver throws SQLException.
	 * Negative values count from the end, so absolute(-1) moves to the last row and absolute(1) to
	 * the first, while absolute(0) moves before the first row.
	 */
	@Override
	public boolean absolute(int in_iRows) throws SQLException
	{
		return m_oResultSet.absolute(in_iRows);
	}

	/**
	 * Per JDBC this has no effect when the result set holds no rows, and like the other scroll
	 * moves it fails on a forward-only result set.
	 */
	@Override
	public void afterLast() throws SQLException
	{
		m_oResultSet.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException
	{
		m_oResultSet.beforeFirst();
	}

	/**
	 * Discards the updateXxx changes made to the current row since the last updateRow; it has no
	 * effect after updateRow and throws if the cursor is on the insert row.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException
	{
		m_oResultSet.cancelRowUpdates();
	}

	/**
	 * Clears only the result set's warning chain; warnings held by the statement or connection
	 * that close() owns are left untouched.
	 */
	@Override
	public void clearWarnings() throws SQLException
	{
		m_oResultSet.clearWarnings();
	}

	/**
	 * Removes the current row from the database as well as from the result set; it is illegal on
	 * the insert row and, like the updaters, needs CONCUR_UPDATABLE.
	 */
	@Override
	public void deleteRow() throws SQLException
	{
		m_oResultSet.deleteRow();
	}

	/**
	 * JDBC matches labels case-insensitively and, when several columns share a label, returns the
	 * first one, so every by-label getter and updater below follows the same rule. Returned
	 * indexes start at 1.
	 */
	@Override
	public int findColumn(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.findColumn(in_strColumnLabel);
	}

	@Override
	public boolean first() throws SQLException
	{
		return m_oResultSet.first();
	}

	/**
	 * Array, Blob, Clob, NClob, Ref and SQLXML values belong to the driver and under JDBC stay
	 * valid only for the transaction they were read in, and close() also closes the connection.
	 * Read their content before closing the proxy.
	 */
	@Override
	public Array getArray(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getArray(in_strColumnLabel);
	}

	@Override
	public Array getArray(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getArray(in_iColumnIndex);
	}

	/**
	 * Per JDBC a returned stream must be read fully before any other column is fetched, because
	 * the next getter call implicitly closes it; closing the proxy closes it too.
	 */
	@Override
	public InputStream getAsciiStream(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getAsciiStream(in_strColumnLabel);
	}

	@Override
	public InputStream getAsciiStream(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getAsciiStream(in_iColumnIndex);
	}

	/**
	 * Still required by the ResultSet interface, so it forwards like the rest; the one-argument
	 * form below returns the value at full precision.
	 */
	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String in_strColumnLabel, int in_iScale) throws SQLException
	{
		return m_oResultSet.getBigDecimal(in_strColumnLabel, in_iScale);
	}

	@Override
	public BigDecimal getBigDecimal(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getBigDecimal(in_strColumnLabel);
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int in_iColumnIndex, int in_iScale) throws SQLException
	{
		return m_oResultSet.getBigDecimal(in_iColumnIndex, in_iScale);
	}

	@Override
	public BigDecimal getBigDecimal(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getBigDecimal(in_iColumnIndex);
	}

	@Override
	public InputStream getBinaryStream(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getBinaryStream(in_strColumnLabel);
	}

	@Override
	public InputStream getBinaryStream(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getBinaryStream(in_iColumnIndex);
	}

	@Override
	public Blob getBlob(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getBlob(in_strColumnLabel);
	}

	@Override
	public Blob getBlob(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getBlob(in_iColumnIndex);
	}

	/**
	 * Primitive getters cannot return null: an SQL NULL reads as false here and as 0 in the
	 * numeric getters below, so call wasNull() afterwards to tell a stored false or 0 from a NULL.
	 */
	@Override
	public boolean getBoolean(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getBoolean(in_strColumnLabel);
	}

	@Override
	public boolean getBoolean(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getBoolean(in_iColumnIndex);
	}

	@Override
	public byte getByte(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getByte(in_strColumnLabel);
	}

	@Override
	public byte getByte(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getByte(in_iColumnIndex);
	}

	/**
	 * Object-returning getters such as this one give null for SQL NULL, so they need no wasNull()
	 * check.
	 */
	@Override
	public byte[] getBytes(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getBytes(in_strColumnLabel);
	}

	@Override
	public byte[] getBytes(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getBytes(in_iColumnIndex);
	}

	@Override
	public Reader getCharacterStream(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getCharacterStream(in_strColumnLabel);
	}

	@Override
	public Reader getCharacterStream(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getCharacterStream(in_iColumnIndex);
	}

	@Override
	public Clob getClob(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getClob(in_strColumnLabel);
	}

	@Override
	public Clob getClob(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getClob(in_iColumnIndex);
	}

	/**
	 * Tells whether the update methods further down can work: under CONCUR_READ_ONLY every
	 * updateXxx, insertRow and deleteRow call fails in the driver.
	 */
	@Override
	public int getConcurrency() throws SQLException
	{
		return m_oResultSet.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException
	{
		return m_oResultSet.getCursorName();
	}

	/**
	 * The Calendar supplies the time zone used to build the Date when the database value carries
	 * none; the overload without it uses the JVM's default zone.
	 */
	@Override
	public Date getDate(String in_strColumnLabel, Calendar in_oValue) throws SQLException
	{
		return m_oResultSet.getDate(in_strColumnLabel, in_oValue);
	}

	@Override
	public Date getDate(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getDate(in_strColumnLabel);
	}

	@Override
	public Date getDate(int in_iColumnIndex, Calendar in_oValue) throws SQLException
	{
		return m_oResultSet.getDate(in_iColumnIndex, in_oValue);
	}

	@Override
	public Date getDate(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getDate(in_iColumnIndex);
	}

	@Override
	public double getDouble(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getDouble(in_strColumnLabel);
	}

	@Override
	public double getDouble(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getDouble(in_iColumnIndex);
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		return m_oResultSet.getFetchDirection();
	}

	/**
	 * Returns the wrapped result set's own setting, which starts as the fetch size of the
	 * statement that created it.
	 */
	@Override
	public int getFetchSize() throws SQLException
	{
		return m_oResultSet.getFetchSize();
	}

	@Override
	public float getFloat(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getFloat(in_strColumnLabel);
	}

	@Override
	public float getFloat(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getFloat(in_iColumnIndex);
	}

	/**
	 * Under CLOSE_CURSORS_AT_COMMIT a commit on the owned connection closes this cursor even
	 * before close() is called.
	 */
	@Override
	public int getHoldability() throws SQLException
	{
		return m_oResultSet.getHoldability();
	}

	@Override
	public int getInt(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getInt(in_strColumnLabel);
	}

	@Override
	public int getInt(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getInt(in_iColumnIndex);
	}

	@Override
	public long getLong(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getLong(in_strColumnLabel);
	}

	@Override
	public long getLong(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getLong(in_iColumnIndex);
	}

	/**
	 * Returns the driver's metadata object directly, not a QueryMetaData, so nothing ties its
	 * lifetime to this proxy.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		return m_oResultSet.getMetaData();
	}

	@Override
	public Reader getNCharacterStream(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getNCharacterStream(in_strColumnLabel);
	}

	@Override
	public Reader getNCharacterStream(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getNCharacterStream(in_iColumnIndex);
	}

	@Override
	public NClob getNClob(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getNClob(in_strColumnLabel);
	}

	@Override
	public NClob getNClob(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getNClob(in_iColumnIndex);
	}

	/**
	 * The N-variants read national character columns such as NCHAR and NVARCHAR; a driver without
	 * that support throws SQLFeatureNotSupportedException.
	 */
	@Override
	public String getNString(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getNString(in_strColumnLabel);
	}

	@Override
	public String getNString(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getNString(in_iColumnIndex);
	}

	/**
	 * The driver converts the column to in_oType, and an unsupported conversion raises
	 * SQLException rather than returning null.
	 */
	@Override
	public <T> T getObject(String in_strColumnLabel, Class<T> in_oType) throws SQLException
	{
		return m_oResultSet.getObject(in_strColumnLabel, in_oType);
	}

	/**
	 * The map gives the Java classes for SQL user-defined types by type name, in place of the
	 * connection's type map that the plain getObject uses.
	 */
	@Override
	public Object getObject(String in_strColumnLabel, Map<String, Class<?>> in_oTypeMap) throws SQLException
	{
		return m_oResultSet.getObject(in_strColumnLabel, in_oTypeMap);
	}

	@Override
	public Object getObject(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getObject(in_strColumnLabel);
	}

	@Override
	public <T> T getObject(int in_iColumnIndex, Class<T> in_oType) throws SQLException
	{
		return m_oResultSet.getObject(in_iColumnIndex, in_oType);
	}

	@Override
	public Object getObject(int in_iColumnIndex, Map<String, Class<?>> in_oTypeMap) throws SQLException
	{
		return m_oResultSet.getObject(in_iColumnIndex, in_oTypeMap);
	}

	@Override
	public Object getObject(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getObject(in_iColumnIndex);
	}

	@Override
	public Ref getRef(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getRef(in_strColumnLabel);
	}

	@Override
	public Ref getRef(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getRef(in_iColumnIndex);
	}

	/**
	 * Row numbers start at 1, and 0 means there is no current row, as before the first row, after
	 * the last one, or on the insert row.
	 */
	@Override
	public int getRow() throws SQLException
	{
		return m_oResultSet.getRow();
	}

	@Override
	public RowId getRowId(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getRowId(in_strColumnLabel);
	}

	@Override
	public RowId getRowId(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getRowId(in_iColumnIndex);
	}

	@Override
	public SQLXML getSQLXML(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getSQLXML(in_strColumnLabel);
	}

	@Override
	public SQLXML getSQLXML(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getSQLXML(in_iColumnIndex);
	}

	@Override
	public short getShort(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getShort(in_strColumnLabel);
	}

	@Override
	public short getShort(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getShort(in_iColumnIndex);
	}

	/**
	 * Asks the wrapped result set, so it returns the driver's statement, or null for results not
	 * made by a statement, rather than the m_oStatement field. Closing what it returns does not
	 * close the connection the way close() here does.
	 */
	@Override
	public Statement getStatement() throws SQLException
	{
		return m_oResultSet.getStatement();
	}

	@Override
	public String getString(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getString(in_strColumnLabel);
	}

	@Override
	public String getString(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getString(in_iColumnIndex);
	}

	@Override
	public Time getTime(String in_strColumnLabel, Calendar in_oValue) throws SQLException
	{
		return m_oResultSet.getTime(in_strColumnLabel, in_oValue);
	}

	@Override
	public Time getTime(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getTime(in_strColumnLabel);
	}

	@Override
	public Time getTime(int in_iColumnIndex, Calendar in_oValue) throws SQLException
	{
		return m_oResultSet.getTime(in_iColumnIndex, in_oValue);
	}

	@Override
	public Time getTime(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getTime(in_iColumnIndex);
	}

	/**
	 * Same time-zone rule as getDate: a stored 12:00 with no zone, read with a UTC calendar and
	 * then with a +02:00 calendar, gives Timestamps two hours apart (12:00Z and 10:00Z).
	 */
	@Override
	public Timestamp getTimestamp(String in_strColumnLabel, Calendar in_oValue) throws SQLException
	{
		return m_oResultSet.getTimestamp(in_strColumnLabel, in_oValue);
	}

	@Override
	public Timestamp getTimestamp(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getTimestamp(in_strColumnLabel);
	}

	@Override
	public Timestamp getTimestamp(int in_iColumnIndex, Calendar in_oValue) throws SQLException
	{
		return m_oResultSet.getTimestamp(in_iColumnIndex, in_oValue);
	}

	@Override
	public Timestamp getTimestamp(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getTimestamp(in_iColumnIndex);
	}

	@Override
	public int getType() throws SQLException
	{
		return m_oResultSet.getType();
	}

	@Override
	public URL getURL(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getURL(in_strColumnLabel);
	}

	@Override
	public URL getURL(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getURL(in_iColumnIndex);
	}

	/**
	 * Deprecated in JDBC in favour of getCharacterStream; it is present only because the ResultSet
	 * interface declares it.
	 */
	@Override
	@Deprecated
	public InputStream getUnicodeStream(String in_strColumnLabel) throws SQLException
	{
		return m_oResultSet.getUnicodeStream(in_strColumnLabel);
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(int in_iColumnIndex) throws SQLException
	{
		return m_oResultSet.getUnicodeStream(in_iColumnIndex);
	}

	/**
	 * Returns only the result set's own chain, so warnings raised on the owned statement or
	 * connection are not visible through the proxy. JDBC clears this chain each time a new row is
	 * read.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return m_oResultSet.getWarnings();
	}

	/**
	 * Valid only after moveToInsertRow and updates to the insert row's columns; it fails if a
	 * non-nullable column was left without a value.
	 */
	@Override
	public void insertRow() throws SQLException
	{
		m_oResultSet.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		return m_oResultSet.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		return m_oResultSet.isBeforeFirst();
	}

	/**
	 * Reflects only the wrapped result set, so it reports true once the result set itself closed,
	 * even if closing the statement or connection afterwards failed.
	 */
	@Override
	public boolean isClosed() throws SQLException
	{
		return m_oResultSet.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException
	{
		return m_oResultSet.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException
	{
		return m_oResultSet.isLast();
	}

	/**
	 * Answered by the wrapped result set, so the check covers the driver object and what it wraps,
	 * not this proxy class.
	 */
	@Override
	public boolean isWrapperFor(Class<?> in_oType) throws SQLException
	{
		return m_oResultSet.isWrapperFor(in_oType);
	}

	@Override
	public boolean last() throws SQLException
	{
		return m_oResultSet.last();
	}

	/**
	 * Returns from the insert row to the row the cursor was on before moveToInsertRow; it has no
	 * effect when the cursor is not on the insert row.
	 */
	@Override
	public void moveToCurrentRow() throws SQLException
	{
		m_oResultSet.moveToCurrentRow();
	}

	/**
	 * The cursor remembers its previous position. While it is on the insert row, only the updater
	 * methods, the getters and insertRow may be called.
	 */
	@Override
	public void moveToInsertRow() throws SQLException
	{
		m_oResultSet.moveToInsertRow();
	}

	/**
	 * The cursor starts before the first row, so the first call moves onto row 1. On an empty
	 * result the first call already returns false, and reaching the end releases nothing, so
	 * close() is still needed.
	 */
	@Override
	public boolean next() throws SQLException
	{
		return m_oResultSet.next();
	}

	/**
	 * Returns false once the cursor moves before the first row, and like the other backward moves
	 * it needs a scrollable result set.
	 */
	@Override
	public boolean previous() throws SQLException
	{
		return m_oResultSet.previous();
	}

	/**
	 * Re-reads the current row from the database and drops any updateXxx changes not yet written
	 * with updateRow; it is invalid on the insert row.
	 */
	@Override
	public void refreshRow() throws SQLException
	{
		m_oResultSet.refreshRow();
	}

	/**
	 * Moves by a signed offset from the current row: from row 5, relative(-2) lands on row 3 and
	 * relative(0) stays put. Moving past either end leaves the cursor before the first or after
	 * the last row and returns false.
	 */
	@Override
	public boolean relative(int in_iRows) throws SQLException
	{
		return m_oResultSet.relative(in_iRows);
	}

	/**
	 * These report a change only when the driver can detect it, which DatabaseMetaData describes;
	 * without that support they return false.
	 */
	@Override
	public boolean rowDeleted() throws SQLException
	{
		return m_oResultSet.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException
	{
		return m_oResultSet.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException
	{
		return m_oResultSet.rowUpdated();
	}

	/**
	 * Only a hint to the driver, though a forward-only result set rejects any direction other than
	 * FETCH_FORWARD.
	 */
	@Override
	public void setFetchDirection(int in_iFetchDirection) throws SQLException
	{
		m_oResultSet.setFetchDirection(in_iFetchDirection);
	}

	/**
	 * A hint for how many rows to pull per round trip: 0 lets the driver choose, and a negative
	 * value makes it throw SQLException.
	 */
	@Override
	public void setFetchSize(int in_iFetchSize) throws SQLException
	{
		m_oResultSet.setFetchSize(in_iFetchSize);
	}

	@Override
	public <T> T unwrap(Class<T> in_oType) throws SQLException
	{
		return m_oResultSet.unwrap(in_oType);
	}

	/**
	 * Each updateXxx below changes only the current row or the insert row inside the result set.
	 * The database sees the change only when updateRow or insertRow runs, and moving the cursor
	 * first drops the pending values.
	 */
	@Override
	public void updateArray(String in_strColumnLabel, Array in_oValue) throws SQLException
	{
		m_oResultSet.updateArray(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateArray(int in_iColumnIndex, Array in_oValue) throws SQLException
	{
		m_oResultSet.updateArray(in_iColumnIndex, in_oValue);
	}

	/**
	 * The int, long and length-less forms differ only in how much of the stream is sent; without a
	 * length the driver reads until the stream ends.
	 */
	@Override
	public void updateAsciiStream(String in_strColumnLabel, InputStream in_oValue, int in_iLength) throws SQLException
	{
		m_oResultSet.updateAsciiStream(in_strColumnLabel, in_oValue, in_iLength);
	}

	@Override
	public void updateAsciiStream(String in_strColumnLabel, InputStream in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateAsciiStream(in_strColumnLabel, in_oValue, in_lLength);
	}

	@Override
	public void updateAsciiStream(String in_strColumnLabel, InputStream in_oValue) throws SQLException
	{
		m_oResultSet.updateAsciiStream(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateAsciiStream(int in_iColumnIndex, InputStream in_oValue, int in_iLength) throws SQLException
	{
		m_oResultSet.updateAsciiStream(in_iColumnIndex, in_oValue, in_iLength);
	}

	@Override
	public void updateAsciiStream(int in_iColumnIndex, InputStream in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateAsciiStream(in_iColumnIndex, in_oValue, in_lLength);
	}

	@Override
	public void updateAsciiStream(int in_iColumnIndex, InputStream in_oValue) throws SQLException
	{
		m_oResultSet.updateAsciiStream(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateBigDecimal(String in_strColumnLabel, BigDecimal in_oValue) throws SQLException
	{
		m_oResultSet.updateBigDecimal(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateBigDecimal(int in_iColumnIndex, BigDecimal in_oValue) throws SQLException
	{
		m_oResultSet.updateBigDecimal(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateBinaryStream(String in_strColumnLabel, InputStream in_oValue, int in_iLength) throws SQLException
	{
		m_oResultSet.updateBinaryStream(in_strColumnLabel, in_oValue, in_iLength);
	}

	@Override
	public void updateBinaryStream(String in_strColumnLabel, InputStream in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateBinaryStream(in_strColumnLabel, in_oValue, in_lLength);
	}

	@Override
	public void updateBinaryStream(String in_strColumnLabel, InputStream in_oValue) throws SQLException
	{
		m_oResultSet.updateBinaryStream(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateBinaryStream(int in_iColumnIndex, InputStream in_oValue, int in_iLength) throws SQLException
	{
		m_oResultSet.updateBinaryStream(in_iColumnIndex, in_oValue, in_iLength);
	}

	@Override
	public void updateBinaryStream(int in_iColumnIndex, InputStream in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateBinaryStream(in_iColumnIndex, in_oValue, in_lLength);
	}

	@Override
	public void updateBinaryStream(int in_iColumnIndex, InputStream in_oValue) throws SQLException
	{
		m_oResultSet.updateBinaryStream(in_iColumnIndex, in_oValue);
	}

	/**
	 * The InputStream forms build the Blob content from the stream, reading in_lLength bytes when
	 * a length is given.
	 */
	@Override
	public void updateBlob(String in_strColumnLabel, InputStream in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateBlob(in_strColumnLabel, in_oValue, in_lLength);
	}

	@Override
	public void updateBlob(String in_strColumnLabel, InputStream in_oValue) throws SQLException
	{
		m_oResultSet.updateBlob(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateBlob(String in_strColumnLabel, Blob in_oValue) throws SQLException
	{
		m_oResultSet.updateBlob(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateBlob(int in_iColumnIndex, InputStream in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateBlob(in_iColumnIndex, in_oValue, in_lLength);
	}

	@Override
	public void updateBlob(int in_iColumnIndex, InputStream in_oValue) throws SQLException
	{
		m_oResultSet.updateBlob(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateBlob(int in_iColumnIndex, Blob in_oValue) throws SQLException
	{
		m_oResultSet.updateBlob(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateBoolean(String in_strColumnLabel, boolean in_bValue) throws SQLException
	{
		m_oResultSet.updateBoolean(in_strColumnLabel, in_bValue);
	}

	@Override
	public void updateBoolean(int in_iColumnIndex, boolean in_bValue) throws SQLException
	{
		m_oResultSet.updateBoolean(in_iColumnIndex, in_bValue);
	}

	@Override
	public void updateByte(String in_strColumnLabel, byte in_byValue) throws SQLException
	{
		m_oResultSet.updateByte(in_strColumnLabel, in_byValue);
	}

	@Override
	public void updateByte(int in_iColumnIndex, byte in_byValue) throws SQLException
	{
		m_oResultSet.updateByte(in_iColumnIndex, in_byValue);
	}

	@Override
	public void updateBytes(String in_strColumnLabel, byte[] in_aValue) throws SQLException
	{
		m_oResultSet.updateBytes(in_strColumnLabel, in_aValue);
	}

	@Override
	public void updateBytes(int in_iColumnIndex, byte[] in_aValue) throws SQLException
	{
		m_oResultSet.updateBytes(in_iColumnIndex, in_aValue);
	}

	@Override
	public void updateCharacterStream(String in_strColumnLabel, Reader in_oValue, int in_iLength) throws SQLException
	{
		m_oResultSet.updateCharacterStream(in_strColumnLabel, in_oValue, in_iLength);
	}

	@Override
	public void updateCharacterStream(String in_strColumnLabel, Reader in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateCharacterStream(in_strColumnLabel, in_oValue, in_lLength);
	}

	@Override
	public void updateCharacterStream(String in_strColumnLabel, Reader in_oValue) throws SQLException
	{
		m_oResultSet.updateCharacterStream(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateCharacterStream(int in_iColumnIndex, Reader in_oValue, int in_iLength) throws SQLException
	{
		m_oResultSet.updateCharacterStream(in_iColumnIndex, in_oValue, in_iLength);
	}

	@Override
	public void updateCharacterStream(int in_iColumnIndex, Reader in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateCharacterStream(in_iColumnIndex, in_oValue, in_lLength);
	}

	@Override
	public void updateCharacterStream(int in_iColumnIndex, Reader in_oValue) throws SQLException
	{
		m_oResultSet.updateCharacterStream(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateClob(String in_strColumnLabel, Reader in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateClob(in_strColumnLabel, in_oValue, in_lLength);
	}

	@Override
	public void updateClob(String in_strColumnLabel, Reader in_oValue) throws SQLException
	{
		m_oResultSet.updateClob(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateClob(String in_strColumnLabel, Clob in_oValue) throws SQLException
	{
		m_oResultSet.updateClob(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateClob(int in_iColumnIndex, Reader in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateClob(in_iColumnIndex, in_oValue, in_lLength);
	}

	@Override
	public void updateClob(int in_iColumnIndex, Reader in_oValue) throws SQLException
	{
		m_oResultSet.updateClob(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateClob(int in_iColumnIndex, Clob in_oValue) throws SQLException
	{
		m_oResultSet.updateClob(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateDate(String in_strColumnLabel, Date in_oValue) throws SQLException
	{
		m_oResultSet.updateDate(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateDate(int in_iColumnIndex, Date in_oValue) throws SQLException
	{
		m_oResultSet.updateDate(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateDouble(String in_strColumnLabel, double in_dValue) throws SQLException
	{
		m_oResultSet.updateDouble(in_strColumnLabel, in_dValue);
	}

	@Override
	public void updateDouble(int in_iColumnIndex, double in_dValue) throws SQLException
	{
		m_oResultSet.updateDouble(in_iColumnIndex, in_dValue);
	}

	@Override
	public void updateFloat(String in_strColumnLabel, float in_fValue) throws SQLException
	{
		m_oResultSet.updateFloat(in_strColumnLabel, in_fValue);
	}

	@Override
	public void updateFloat(int in_iColumnIndex, float in_fValue) throws SQLException
	{
		m_oResultSet.updateFloat(in_iColumnIndex, in_fValue);
	}

	@Override
	public void updateInt(String in_strColumnLabel, int in_iValue) throws SQLException
	{
		m_oResultSet.updateInt(in_strColumnLabel, in_iValue);
	}

	@Override
	public void updateInt(int in_iColumnIndex, int in_iValue) throws SQLException
	{
		m_oResultSet.updateInt(in_iColumnIndex, in_iValue);
	}

	@Override
	public void updateLong(String in_strColumnLabel, long in_lValue) throws SQLException
	{
		m_oResultSet.updateLong(in_strColumnLabel, in_lValue);
	}

	@Override
	public void updateLong(int in_iColumnIndex, long in_lValue) throws SQLException
	{
		m_oResultSet.updateLong(in_iColumnIndex, in_lValue);
	}

	@Override
	public void updateNCharacterStream(String in_strColumnLabel, Reader in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateNCharacterStream(in_strColumnLabel, in_oValue, in_lLength);
	}

	@Override
	public void updateNCharacterStream(String in_strColumnLabel, Reader in_oValue) throws SQLException
	{
		m_oResultSet.updateNCharacterStream(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateNCharacterStream(int in_iColumnIndex, Reader in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateNCharacterStream(in_iColumnIndex, in_oValue, in_lLength);
	}

	@Override
	public void updateNCharacterStream(int in_iColumnIndex, Reader in_oValue) throws SQLException
	{
		m_oResultSet.updateNCharacterStream(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateNClob(String in_strColumnLabel, Reader in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateNClob(in_strColumnLabel, in_oValue, in_lLength);
	}

	@Override
	public void updateNClob(String in_strColumnLabel, Reader in_oValue) throws SQLException
	{
		m_oResultSet.updateNClob(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateNClob(String in_strColumnLabel, NClob in_oValue) throws SQLException
	{
		m_oResultSet.updateNClob(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateNClob(int in_iColumnIndex, Reader in_oValue, long in_lLength) throws SQLException
	{
		m_oResultSet.updateNClob(in_iColumnIndex, in_oValue, in_lLength);
	}

	@Override
	public void updateNClob(int in_iColumnIndex, Reader in_oValue) throws SQLException
	{
		m_oResultSet.updateNClob(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateNClob(int in_iColumnIndex, NClob in_oValue) throws SQLException
	{
		m_oResultSet.updateNClob(in_iColumnIndex, in_oValue);
	}

	/**
	 * The N-updaters write national character columns and throw SQLFeatureNotSupportedException on
	 * drivers without that support.
	 */
	@Override
	public void updateNString(String in_strColumnLabel, String in_strValue) throws SQLException
	{
		m_oResultSet.updateNString(in_strColumnLabel, in_strValue);
	}

	@Override
	public void updateNString(int in_iColumnIndex, String in_strValue) throws SQLException
	{
		m_oResultSet.updateNString(in_iColumnIndex, in_strValue);
	}

	/**
	 * Stores SQL NULL, which updaters taking a primitive, such as updateInt, cannot express.
	 */
	@Override
	public void updateNull(String in_strColumnLabel) throws SQLException
	{
		m_oResultSet.updateNull(in_strColumnLabel);
	}

	@Override
	public void updateNull(int in_iColumnIndex) throws SQLException
	{
		m_oResultSet.updateNull(in_iColumnIndex);
	}

	/**
	 * For a BigDecimal value the int is the number of digits after the decimal point, and for
	 * InputStream and Reader values it is the length of the data; other types ignore it.
	 */
	@Override
	public void updateObject(String in_strColumnLabel, Object in_oValue, int in_iLength) throws SQLException
	{
		m_oResultSet.updateObject(in_strColumnLabel, in_oValue, in_iLength);
	}

	@Override
	public void updateObject(String in_strColumnLabel, Object in_oValue) throws SQLException
	{
		m_oResultSet.updateObject(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateObject(int in_iColumnIndex, Object in_oValue, int in_iLength) throws SQLException
	{
		m_oResultSet.updateObject(in_iColumnIndex, in_oValue, in_iLength);
	}

	@Override
	public void updateObject(int in_iColumnIndex, Object in_oValue) throws SQLException
	{
		m_oResultSet.updateObject(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateRef(String in_strColumnLabel, Ref in_oValue) throws SQLException
	{
		m_oResultSet.updateRef(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateRef(int in_iColumnIndex, Ref in_oValue) throws SQLException
	{
		m_oResultSet.updateRef(in_iColumnIndex, in_oValue);
	}

	/**
	 * Writes the current row's pending changes and cannot be called on the insert row; whether the
	 * write is committed depends on the owned connection's auto-commit setting.
	 */
	@Override
	public void updateRow() throws SQLException
	{
		m_oResultSet.updateRow();
	}

	@Override
	public void updateRowId(String in_strColumnLabel, RowId in_oValue) throws SQLException
	{
		m_oResultSet.updateRowId(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateRowId(int in_iColumnIndex, RowId in_oValue) throws SQLException
	{
		m_oResultSet.updateRowId(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateSQLXML(String in_strColumnLabel, SQLXML in_oValue) throws SQLException
	{
		m_oResultSet.updateSQLXML(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateSQLXML(int in_iColumnIndex, SQLXML in_oValue) throws SQLException
	{
		m_oResultSet.updateSQLXML(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateShort(String in_strColumnLabel, short in_sValue) throws SQLException
	{
		m_oResultSet.updateShort(in_strColumnLabel, in_sValue);
	}

	@Override
	public void updateShort(int in_iColumnIndex, short in_sValue) throws SQLException
	{
		m_oResultSet.updateShort(in_iColumnIndex, in_sValue);
	}

	@Override
	public void updateString(String in_strColumnLabel, String in_strValue) throws SQLException
	{
		m_oResultSet.updateString(in_strColumnLabel, in_strValue);
	}

	@Override
	public void updateString(int in_iColumnIndex, String in_strValue) throws SQLException
	{
		m_oResultSet.updateString(in_iColumnIndex, in_strValue);
	}

	@Override
	public void updateTime(String in_strColumnLabel, Time in_oValue) throws SQLException
	{
		m_oResultSet.updateTime(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateTime(int in_iColumnIndex, Time in_oValue) throws SQLException
	{
		m_oResultSet.updateTime(in_iColumnIndex, in_oValue);
	}

	@Override
	public void updateTimestamp(String in_strColumnLabel, Timestamp in_oValue) throws SQLException
	{
		m_oResultSet.updateTimestamp(in_strColumnLabel, in_oValue);
	}

	@Override
	public void updateTimestamp(int in_iColumnIndex, Timestamp in_oValue) throws SQLException
	{
		m_oResultSet.updateTimestamp(in_iColumnIndex, in_oValue);
	}

	/**
	 * Refers to the last getter call on the wrapped result set, and every getter here forwards, so
	 * it answers for the last value read through this proxy. Example: getInt on a NULL column
	 * returns 0 and wasNull() then returns true, while for a stored 0 it returns false.
	 */
	@Override
	public boolean wasNull() throws SQLException
	{
		return m_oResultSet.wasNull();
	}
}

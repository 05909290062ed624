/*
 * Collects parameterized SQL updates into JDBC batches, with one prepared statement per distinct
 * SQL text kept in a map keyed by that text. The caller calls begin, then addBatch any number of
 * times, then end. addBatch executes a statement's batch once its pending count reaches batchSize,
 * and end executes whatever is still pending. After each execution, non-negative update counts go
 * to the entry's handler. close clears the begin flag and drops the map, so the context can be
 * begun again after end or after a failed addBatch.
 */
package sba.common.dao.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import sba.common.dao.BatchContext;
import sba.common.dao.DaoException;
import sba.common.resource.JdbcConnectionRef;
import sba.common.util.TinyMap;

public final class JdbcBatchContext implements BatchContext {

	/**
	 * begin only sets a flag; calling it again before end, or before a failed addBatch has closed
	 * the context, throws.
	 */
	public void begin() throws IllegalStateException {

		if (m_begin) {
			throw new IllegalStateException(
					"Ya se hab\u00eda invocado a begin anteriormente");
		}

		m_begin = true;
	}

	public void end() throws DaoException {

		if (!m_begin) {
			throw new IllegalStateException(
					"No se hab\u00eda invocado a begin anteriormente");
		}

		// Declared outside the try so the catch can reach the database adapter through the
		// statement whose batch failed.
		Entry entry = null;

		try {

			if (m_entries != null) { //al menos un addBatch fue invocado
				Iterator entries = m_entries.values().iterator();
				while (entries.hasNext()) {
					entry = (Entry) entries.next();

					// A count of zero means this statement's batch was already executed on
					// reaching batchSize in addBatch, so nothing is pending.
					if (entry.m_count > 0) { //ejecutar addBatch pendientes
						executeBatch(entry);
					}
				}
			}
		} catch (SQLException exc) {
			throw DatabaseAdapter.getInstance(entry.m_stmt).newDaoException(
					exc);
		} finally {
			// Runs on success and failure alike, so every statement is closed and begin may be
			// called again.
			close();
		}
	}

	//*****************************************************************************
	// *  Package 
	//*****************************************************************************

	JdbcBatchContext() {
	}

	void addBatch(JdbcConnectionRef connRef, String sql, Object[] params,
			UpdateCountHandler handler, int batchSize) throws DaoException {

		// Statements are reused by SQL text: two calls with identical sql share one
		// PreparedStatement and one pending count, and the later handler replaces the earlier one
		// for all rows counted at the next execution.
		Entry entry = (Entry) getEntries().get(sql);

		if (entry == null) {
			entry = new Entry();
			entry.m_stmt = StatementProcessor.prepare(connRef, sql);
			getEntries().put(sql, entry);
		}

		try {
			entry.m_handler = handler;
			StatementProcessor.setParameters(entry.m_stmt, params, sql);
			entry.m_stmt.addBatch();
			JdbcUtil.checkWarnings(entry.m_stmt);

			entry.m_count++;

			// With batchSize 3, the third call executes and resets the count to 0; with batchSize
			// 0 or less, every call executes, since a count of 1 already reaches it.
			if (entry.m_count >= batchSize) {
				executeBatch(entry);
			}
		} catch (SQLException exc) {
			// A failure closes all statements and resets the begin flag, once the adapter has been
			// found through the still open statement.
			DaoException daoExc = DatabaseAdapter.getInstance(entry.m_stmt).newDaoException(
					exc);
			close();
			throw daoExc;
		}
	}

	//*****************************************************************************
	// *  private 
	//*****************************************************************************

	static final class Entry {
		PreparedStatement m_stmt;
		/**
		 * Number of addBatch calls since the last executeBatch on this statement.
		 */
		int m_count;
		UpdateCountHandler m_handler;
	}

	private boolean m_begin; // indica si se invocó begin
	private Map m_entries; // map de grupos con igual sql

	private void executeBatch(Entry entry) throws SQLException, DaoException {

		// Clearing the batch and resetting the count right after execution makes the next addBatch
		// start a fresh group.
		int[] updateCounts = entry.m_stmt.executeBatch();
		entry.m_stmt.clearBatch();
		entry.m_count = 0;

		if (entry.m_handler != null && updateCounts != null) {
			for (int i = 0; i < updateCounts.length; ++i) {
				int count = updateCounts[i];
				// Negative entries, such as the JDBC SUCCESS_NO_INFO marker, carry no row count
				// and are skipped.
				if (count >= 0) {
					entry.m_handler.handle(count);
				}
			}
		}

		JdbcUtil.checkWarnings(entry.m_stmt);
	}

	/**
	 * Created lazily, so end with no prior addBatch finds a null map and skips the loop.
	 */
	private Map getEntries() {
		if (m_entries == null) {
			m_entries = new TinyMap();
		}
		return m_entries;
	}

	private void close() {

		m_begin = false; // anular estado de transacción batch

		if (m_entries != null) {
			for (Iterator iter = m_entries.values().iterator(); iter.hasNext();) {
				Entry entry = (Entry) iter.next();
				JdbcUtil.close(entry.m_stmt);
			}
			m_entries = null; // the next begin prepares new statements
		}
	}
}

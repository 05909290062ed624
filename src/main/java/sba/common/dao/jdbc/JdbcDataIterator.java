package sba.common.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.TruncatedDataIteratorException;
import sba.common.dao.query.PageWriter;
import sba.common.dao.query.PageWriterCapable;
import sba.common.resource.JdbcConnectionRef;

public class JdbcDataIterator implements DataIterator, PageWriterCapable {

	public boolean hasNext() throws DaoException {

		boolean close = true;

		try {
			// The cursor moves only on the first hasNext after a next(), so repeated hasNext calls
			// don't skip rows. At the end, close() nulls m_rs, so hasNext then returns false.
			if (m_pendingFetch && m_rs != null) { //Pre-fetch
				if (m_rs.next()) {
					JdbcUtil.checkWarnings(m_rs);
				} else {
					close();
				}
				m_pendingFetch = false;
			}
			close = false; //assert: no hubo excepción
			return (m_rs != null);

		} catch (SQLException exc) {
			throw new DaoException(exc);
		} finally {
			if (close) {
				close();
			}
		}
	}

	public Object next() throws DaoException {

		boolean close = true;

		try {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			// The extra row requested from JDBC (maxRows + 1) reaches this check and raises the
			// truncation exception instead of being silently dropped.
			if (m_maxRows != 0) { //Size limit check
				if (++m_count > m_maxRows) {
					throw new TruncatedDataIteratorException(m_maxRows);
				}
			}

			// Set before mapping so the following hasNext advances the cursor.
			m_pendingFetch = true;

			//fetch actual element

			Object result = m_mapper.map(m_rs);
			JdbcUtil.checkWarnings(m_rs);

			close = false; //assert: no hubo excepción			
			return result;

		} catch (SQLException exc) {
			throw new DaoException(exc);
		} finally {
			if (close) {
				close();
			}
		}
	}

	public void close() {
		if (m_rs != null) {
			JdbcUtil.close(m_rs);
			// Releases the connection only once, because m_rs is nulled right after. Later close
			// calls do nothing.
			m_connRef._close(this);
			m_rs = null;
		}
	}

	/**
	 * @return {@link #m_maxRows}
	 */
	public int getMaxSize() {
		return m_maxRows;
	}

	public int availableNext() {
		return 0;
	}

	/**
	 * @return {@link #m_fetchSize}
	 */
	public int getFetchSize() {
		return m_fetchSize;
	}

	public boolean isPageWriterCapable() {
		return m_mapper instanceof PageWriterCapable
				&& ((PageWriterCapable) m_mapper).isPageWriterCapable();
	}

	public void setPageWriter(PageWriter pageWriter) {
		if (m_mapper instanceof PageWriterCapable) {
			((PageWriterCapable) m_mapper).setPageWriter(pageWriter);
		}
	}

	//  Asegurar el cierre del ResultSet y la conexión si no se cerraron antes
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	//********************************************************************
	// * private
	//********************************************************************

	private JdbcConnectionRef m_connRef; //conexión abierta por el iterator

	private int m_fetchSize;
	private int m_maxRows;
	private int m_count;

	private ResultSet m_rs;
	private RowMapper m_mapper;

	// Flag de operación fetch para hasNext. 
	// Es: true en la creación del iterator y inmediatamente después de un next()
	// se vuelve false inmediatamente después de un hasNext().
	// Su propósito es diferenciar las subsecuentes invocaciones a hasNext() 
	// (luego del primer hasNext()) de la primera invocación a hasNext() las cuales 
	// corresponden a la operación fetch controlada por este iterator.
	private boolean m_pendingFetch;

	JdbcDataIterator(JdbcConnectionRef connRef, String sql, Object[] params,
			RowMapper mapper, int fetchSize, int maxRows) throws DaoException {

		if (connRef == null || sql == null || mapper == null) {
			throw new IllegalArgumentException();
		}

		m_connRef = connRef;

		//Reglas sobre maxRows y fetchSize:

		m_fetchSize = (fetchSize <= 0) ? 0 : fetchSize;
		m_maxRows = (maxRows <= 0) ? 0 : maxRows;

		int jdbcMaxRows = 0; //sin límite si maxRows == 0

		if (m_maxRows != 0) {
			jdbcMaxRows = m_maxRows + 1; //una fila extra para detectar truncamiento

			// Example: maxRows 100 gives jdbcMaxRows 101, and a fetchSize of 100 becomes 101, so
			// one round trip brings every row.
			if (m_fetchSize == m_maxRows) {
				//maximizar fetchSize para 1 sola invocación
				m_fetchSize = jdbcMaxRows;
			} else if (m_fetchSize != 0) {
				// Example: with jdbcMaxRows 101 and fetchSize 30, pages = ceil(101/30) = 4 and
				// fetchSize = ceil(101/4) = 26. A fetchSize of 101 or more is left unchanged.
				if (m_fetchSize < jdbcMaxRows) {
					// número de invocaciones fetch necesarias
					int pages = (int) Math.ceil((double) jdbcMaxRows
							/ m_fetchSize);
					//minimizar m_fetchSize con el mismo número de invocaciones
					m_fetchSize = (int) Math.ceil((double) jdbcMaxRows / pages);
				}
			}
		}

		//ejecutar el statement: 
		//   crear, colocar el fetch size y el  maxRows en el statement
		//   colocar los parámetros
		//   ejecutar el query
		m_rs = StatementProcessor.getResultSet(connRef, this, sql, params,
				m_fetchSize, jdbcMaxRows);

		m_mapper = mapper;
		m_pendingFetch = true;
	}
}

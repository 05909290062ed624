package sba.common.resource;

import java.util.ArrayList;
import java.util.logging.Logger;

import sba.common.dao.DataIterator;
import sba.common.logging.LoggerUtil;

/**
 * Clase utilizada para manejar conexiones.
 * El objetivo fundamental es permitir ocultar si el cierre 'efectivo'
 * de una conexi&oacute;n es o no responsabilidad del
 * {@link ServiceContext}.
 * <p>
 * Cuando el ServiceContext devuelve objetos ConnectionRef,
 * cada m&eacute;todo instanciado debe invocar el m&eacute;todo {@link #close}
 * antes de retornar.
 * <p>
 */
public abstract class ConnectionRef
{
	/**
	 * Indica que se terminaron de utilizar todos los recursos asociados
	 * al iterador.
	 * Si la conexi&oacute;n fue 'tomada' m&aacute;s de una vez por varios
	 * iteradores y no fue cerrada, se puede cerrar la coenxion si cada
	 * iterador invoca este metodo.
	 * <p>
	 * <em>No</em> utilice este m&eacute;todo si no est&aacute; seguro de cuantos
	 * iteradores 'obtuvieron' 'esta' conexion.
	 *
	 * @param   iterator iterador que indica su finalizaci&oacute;n.
	 */
	public void _close(
	DataIterator iterator)
	{
		// An iterator not in the list is ignored.
		if (m_iterators != null)
			{
				m_iterators.remove(iterator);
			}

		// While a direct caller still holds the connection from genericGet(), that caller's
		// close() releases it instead.
		if (!m_active)
			{
				close();
			}
	}


	ConnectionRef(
	Object conn)
	{
		if (conn == null)
			{
				throw new IllegalArgumentException("Null connection");
			}

		m_conn = conn;
		m_active = false;
	}


	final Object genericGet()
	{
		if (m_conn == null)
			{
				throw new IllegalStateException("Closed connection");
			}

		m_active = true;

		return m_conn;
	}


	final Object genericGet(
	DataIterator iterator)
	{
		if (m_iterators == null)
			{
				m_iterators = new ArrayList(ITERATORS_INIT_CAPACITY);
			}

		// Each iterator is counted once, so it must call _close once, however many times it asked
		// for the connection.
		if (!m_iterators.contains(iterator))
			{
				m_iterators.add(iterator);
			}

		return genericGet();
	}


	final void close()
	{
		if (m_conn == null)
			{
				return;
			}

		m_active = false;

		// Release is deferred while any iterator is registered; the last iterator's _close calls
		// close() again.
		if ((m_iterators != null) && !m_iterators.isEmpty())
			{
				sm_logger.finest(
						"Connection not released (in use by some "
						+ "DataIterator)");

				return;
			}

		try
			{
				sm_logger.finest("Releasing connection");
				doClose(m_conn);
			}
		finally
			{
				// Cleared even if doClose throws, so later gets raise IllegalStateException and a
				// repeated close is a no-op.
				m_conn = null;
			}
	}


	abstract void doClose(
	Object conn);


	@Override
	protected void finalize() throws Throwable
	{
		// Last-chance release for a reference that was never closed.
		if (m_conn != null)
			{
				doClose(m_conn);
			}

		super.finalize();
	}

	///////////////////////////////////////////////////////////////////////////
	private Object m_conn;
	private boolean m_active;
	private ArrayList m_iterators;
	private static final int ITERATORS_INIT_CAPACITY = 2;
	private static final Logger sm_logger = LoggerUtil.getLogger(
			ConnectionRef.class);
}

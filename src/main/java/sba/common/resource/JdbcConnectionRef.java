package sba.common.resource;

import java.sql.Connection;

import sba.common.dao.DataIterator;
import sba.common.dao.jdbc.JdbcUtil;

/**
 * Maneja una conexi&oacute;n JDBC.
 * <p>
 */
public class JdbcConnectionRef
		extends ConnectionRef
{
	/**
	 * Obtiene la conexi&oacute;n.
	 *
	 * @return  la conexi&oacute;n referenciada.
	 */
	public Connection get()
	{
		return (Connection) genericGet();
	}


	/**
	 * Obtiene la conexi&oacute;n para un iterador.
	 * Se supone que el iterador ser&aacute; quien cerrar&aacute; (utilizando
	 * {ConnectionRef#_close}.
	 *
	 * @param   iterator que hace uso de la conexi&oacute;n.
	 *
	 * @return  la conexi&oacute;n referenciada.
	 *
	 * @see ConnectionRef#_close
	 */
	public Connection _get(
	DataIterator iterator)
	{
		// Registers the iterator; the connection stays open until that iterator calls _close.
		return (Connection) genericGet(iterator);
	}


	JdbcConnectionRef(
	Object conn)
	{
		super(conn);
	}


	void doClose(
	Object conn)
	{
		// Called by ConnectionRef only once no direct holder or iterator still uses the
		// connection.
		JdbcUtil.close((Connection) conn);
	}
}

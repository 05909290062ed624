package sba.common.resource;

import javax.resource.cci.Connection;

import sba.common.dao.DataIterator;

/**
 * Maneja una conexi&oacute;n JCA (Java Connector Architecture).
 * <p>
 */
public class JcaConnectionRef
		extends ConnectionRef
{
	/**
	 * Obtiene la conexi&oacute;n.
	 *
	 * @return  la conexi&oacute;n referenciada
	 */
	public Connection get()
	{
		// Marks the reference as held by a direct caller, so it is released only when close() is
		// called.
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
		return (Connection) genericGet(iterator);
	}


	JcaConnectionRef(
	Object conn)
	{
		super(conn);
	}


	/**
	 * A close failure is ignored, so ConnectionRef.close() still clears the reference and its
	 * caller sees no exception.
	 */
	void doClose(
	Object conn)
	{
		try
			{
				Connection jcaConn = (Connection) conn;
				jcaConn.close();
			}
		catch (javax.resource.ResourceException exc)
			{
				// nada que hacer
			}
	}
}

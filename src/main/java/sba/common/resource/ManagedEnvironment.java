package sba.common.resource;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Lee datos del ambiente de ejecuci&oacute;n.
 * <p>
 */
public class ManagedEnvironment
		extends Environment
{
	/**
	 * Obtiene el valor mapeado para una llave.
	 *
	 * @param   key llave, no <em>null</em>.
	 *
	 * @return  valor mapeado; se debe utilizar el cast correspondiente
	 *          (por defecto o el que se asoci&oacute; la propiedad/ambiente).
	 *
	 * @exception   ResourceException si se produce alg&uacute;n error.
	 * @exception   UndefinedPropertyException si no existe una entrada para
	 *              la llave especificada.
	 */
	public Object get(
	String key) throws ResourceException, UndefinedPropertyException
	{
		if (key == null)
			{
				throw new IllegalArgumentException();
			}

		try
			{
				// Keys are relative to java:comp/env, so "jdbc/x" resolves "java:comp/env/jdbc/x".
				return getContext().lookup(key);
			}
		catch (NameNotFoundException exc)
			{
				// A missing name is reported separately from other naming failures, so callers can
				// tell an undefined property from a lookup error.
				throw new UndefinedPropertyException(key, exc);
			}
		catch (NamingException exc)
			{
				throw new ResourceException(exc);
			}
	}


	/**
	 * Obtiene el valor mapeado para una llave o un valor por defecto si
	 * no fue encontrada.
	 *
	 * @param   key llave, no <em>null</em>.
	 * @param   defaultValue valor que se devuelve en caso de que no se
	 *          encuentre la entrada para la clave indicada.
	 *
	 * @return  valor mapeado; se debe utilizar el cast correspondiente
	 *          (por defecto o el que se asoci&oacute; la propiedad/ambiente).
	 *
	 * @exception   ResourceException si se produce alg&uacute;n error.
	 */
	public Object get(
	String key,
	Object defaultValue) throws ResourceException
	{
		if (key == null)
			{
				throw new IllegalArgumentException();
			}

		try
			{
				return getContext().lookup(key);
			}
		catch (NameNotFoundException exc)
			{
				// Only a missing name falls back to the default; other naming errors still
				// propagate.
				return defaultValue;
			}
		catch (NamingException exc)
			{
				throw new ResourceException(exc);
			}
	}


	/**
	 * No JNDI work is done here. Naming errors surface on the first lookup.
	 */
	ManagedEnvironment() throws ResourceException
	{
	}


	private Context getContext() throws NamingException
	{
		// Created on first lookup and reused by this instance afterwards.
		if (m_context == null)
			{
				m_context =
						(Context) ((new InitialContext()).lookup("java:comp/env"));
			}

		return m_context;
	}

	///////////////////////////////////////////////////////////////////////////    
	private Context m_context;
}

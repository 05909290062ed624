package sba.common.resource;

import sba.common.util.SystemFlags;

/**
 * Clase de utilidad para crear implementaciones para el API de Resources.
 * En particular, el API de Resources tiene dos alternativas: por un lado,
 * el 'managed resources', y por el otro los 'resources' a secas.
 * Este sistema elige la alternativa correspondiente seg&uacute;n donde
 * se est&aacute; corriendo.
 * <p>
 */
class ResourcesUtil
{
	/**
	 * Crea un objecto 'instancia' de una clase (la correspondiente a
	 * managed 'resources' o la correspondiente a 'unmanaged resources') en
	 * funci&oacute;n de donde se est&aacute; corriendo, managed o unmanaged.
	 * <p>
	 *
	 * @param managedImpl nombre de la clase de la implementaci&oacute;n
	 *        'managed resources'.
	 * @param unmanagedImpl nombre de la clase de la implementaci&oacute;n
	 *        'unmanaged resources'.
	 *
	 * @return  el nuevo objeto, instancia de una de las clases
	 *          especificadas como par&aacute;metros.
	 *
	 * @exception   ResourceException si se produce alg&uacute;n error.
	 */
	public static Object getImplementorInstance(
	String managedImpl,
	String unmanagedImpl) throws ResourceException
	{
		// The failure captured while the class loaded is thrown again, as the same instance, on
		// every call.
		if (sm_startupException != null)
			{
				throw sm_startupException;
			}

		try
			{
				// Server side selects managedImpl; otherwise, unmanagedImpl.
				String className = (sm_managed) ? managedImpl : unmanagedImpl;

				// Class.forName initializes the class, which is where ExceptionInInitializerError
				// comes from. newInstance needs a no-argument constructor accessible from this
				// package.
				return (Class.forName(className).newInstance());
			}
		catch (ClassNotFoundException exc)
			{
				throw new ResourceException(exc);
			}
		catch (ExceptionInInitializerError exc)
			{
				// Se produjo un error al cargar esta clase
				Throwable throwable = exc.getException();

				// An Error cause is thrown again as it is; any other cause is wrapped.
				if (throwable instanceof Error)
					{
						throw (Error) throwable;
					}

				throw new ResourceException((Exception) throwable);
			}
		catch (IllegalAccessException exc)
			{
				throw new ResourceException(exc);
			}
		catch (InstantiationException exc)
			{
				throw new ResourceException(exc);
			}
	}


	private static boolean isManaged() throws ResourceException
	{
		return SystemFlags.isServerSide();
	}


	/////////////////////////////////////////////////////////////////////////////    
	private static final boolean sm_managed;
	private static final ResourceException sm_startupException;

	/**
	 * Both outcomes assign the finals in finally, so this class always loads and a failure is
	 * deferred to getImplementorInstance.
	 */
	static
	{
		boolean             managed                 = false;
		ResourceException   startupException        = null;

		try
			{
				managed = isManaged();
			}
		catch (ResourceException exc)
			{
				startupException = exc;
			}
		finally
			{
				sm_managed = managed;
				sm_startupException = startupException;
			}
	}
}

package sba.common.resource;

/**
 * Datos del ambiente de ejecuci&oacute;n: las entradas de
 * <code>environment.xml</code> fuera del contenedor, o las de
 * <code>java:comp/env</code> dentro de &eacute;l (ver {@link ResourcesUtil}).
 * <p>
 */
public abstract class Environment
{
	/**
	 * Obtiene el ambiente que corresponde a donde se est&aacute; corriendo.
	 *
	 * @exception   ResourceException si no se pudo cargar el ambiente.
	 */
	public static Environment getInstance() throws ResourceException
	{
		return (Environment) ResourcesUtil.getImplementorInstance(
				"sba.common.resource.ManagedEnvironment",
				"sba.common.resource.UnmanagedEnvironment");
	}


	/**
	 * Falso solo mientras el ambiente se est&aacute; cargando, de modo que
	 * quien lo lee durante la carga (el logging) no lo cargue de nuevo.
	 */
	public static boolean isInit()
	{
		return sm_init;
	}


	public abstract Object get(
	String key) throws ResourceException, UndefinedPropertyException;


	public abstract Object get(
	String key,
	Object defaultValue) throws ResourceException;


	public String getString(
	String key) throws ResourceException, UndefinedPropertyException
	{
		return (String) get(key);
	}


	public String getString(
	String key,
	String defaultValue) throws ResourceException
	{
		return (String) get(key, defaultValue);
	}


	public int getInt(
	String key) throws ResourceException, UndefinedPropertyException
	{
		return ((Integer) get(key)).intValue();
	}


	public int getInt(
	String key,
	int defaultValue) throws ResourceException
	{
		return ((Integer) get(key, Integer.valueOf(defaultValue))).intValue();
	}


	public boolean getBoolean(
	String key) throws ResourceException, UndefinedPropertyException
	{
		return ((Boolean) get(key)).booleanValue();
	}


	public boolean getBoolean(
	String key,
	boolean defaultValue) throws ResourceException
	{
		return ((Boolean) get(key, Boolean.valueOf(defaultValue))).booleanValue();
	}


	protected Environment()
	{
	}

	/////////////////////////////////////////////////////////////////////////////
	private static boolean sm_init = false;

	/**
	 * Carga el ambiente una vez; un fallo se vuelve a lanzar en cada
	 * getInstance.
	 */
	static
	{
		try
			{
				getInstance();
			}
		catch (ResourceException ignore)
			{
			}
		sm_init = true;
	}
}

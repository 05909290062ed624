package sba.common.logging;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.resource.Environment;
import sba.common.resource.ResourceException;
import sba.common.util.StringUtil;

/**
 * Provee utilidades para obtener logger objects.
 * <br>
 * Los 'log records' (mensajes de log) dependen de propiedades del ambiente
 * ({@link Environment}).
 * Las mas importantes son:
 * <br>
 * <ul>
 * <li><em>logger.level</em> nivel minimo que se almacenaran los mensajes,
 * los siguientes valores son posibles (mayor a menor nivel):
 * <ul>
 * <li>SEVERE
 * (nivel que indica fuertes fallas en el sistema)
 * <li>WARNING
 * (nivel que indica posibles fallas en el sistema)
 * <li>INFO
 * (nivel que indica cierta informaci&oacute;n sobre el 'running' de la
 * aplicaci&oacute;n, default)
 * <li>CONFIG
 * (nivel que indica mensajes de configuraci&oacute;n)
 * <li>FINE
 * (nivel que indica informaci&oacute;n de excepciones y m&eacute;todos
 * llamados)
 * <li>FINER
 * (nivel que indica mensajes de tracing m&aacute;s detallados)
 * <li>FINEST
 * (nivel que indica mensajes de tracing extremadamente detallados)
 * </ul>
 * <li><em>logger.app.id</em> identificador de la aplicaci&oacute;n,
 * default es "default".
 * <li>Las propiedades para crear el archivo de logging son:
 * <ul>
 * <li><em>logger.file.name</em> 'patr&oacute;n' del nombre de archivo,
 * vea la definici&oacute;n de 'log file pattern'
 * en el API de FileHandler. El default agrega el _app.id y genera nombres
 * de archivos secuenciales.
 * <li><em>logger.file.limit</em> 'cota' (en bytes) para un archivo.
 * <li><em>logger.file.count</em> n&uacute;mero de archivos en el 'set'.
 * <li><em>logger.file.append</em> indica si se agregan los mensajes al
 * archivo existente.
 * </ul>
 * </ul>
 * <br>
 * Noticias sobre el subsistema de logging (errores en los recursos o propiedades
 * en el ambiente, o errores al crear el 'logging file') son reportadas usando
 * loggers bajo el categor&iacute;a 'LoggerUtil'. Por ejemplo:
 * <br>
 * <ul>
 * <li>Si no fue posible crear el FileHandler de acuerdo a la
 * especificaci&oacute;n que se pas&oacute;, se usa un ConsoleHandler y se
 * reporta la excepci&oacute;n producida.
 * <li>"Unrecognized log level:{0}. Using default level:{1}"
 * Se especific&oacute; un nivel no v&aacute;lido para el logger
 * <li>Si ocurri&oacute; un ResourceException al leer las propiedades del
 * ambiente, se reporta la excepci&oacute;n.
 * </ul>
 * <p>
 */
public final class LoggerUtil
{
	/**
	 * Obtiene un logger asociado a una clase/interfaz.
	 *
	 * @param   clss clase/interfaz para la cual se desea obtener un logger.
	 *
	 * @return  logger objecto.
	 */
	public static Logger getLogger(
	Class clss)
	{
		// A null class is rejected before init() so a bad call never triggers logging setup.
		if (clss == null)
			{
				throw new IllegalArgumentException();
			}

		// init() returns early until Environment reports it is initialized, and it is retried on
		// every call until setup completes.
		init();

		String name = StringUtil.concat(
				sm_appId,
				".",
				clss.getName());
		return Logger.getLogger(name);
	}


	/**
	 * Obtiene un logger asociado al 'package' de una clase.
	 *
	 * @param   clss pertenece al 'package' para el cual se obtendr&aacute; un
	 *          logger.
	 *
	 * @return  logger objecto.
	 */
	public static Logger getPackageLogger(
	Class clss)
	{
		if (clss == null)
			{
				throw new IllegalArgumentException();
			}

		init();

		String name = StringUtil.concat(
				sm_appId,
				".",
				clss.getPackage().getName());
		return Logger.getLogger(name);
	}


	private LoggerUtil()
	{
	}


	/**
	 * Synchronized so that only one thread builds the top-level logger and its handler; after
	 * sm_init is set, later calls return at once.
	 */
	private static synchronized void init()
	{
		if (!sm_init)
			{
				if (!Environment.isInit())
					{
						// sm_init stays false here, so the next getLogger call tries again.
						return;
					}

				// Valores por defecto
				sm_appId = DEFAULT_APP_ID;
				String      fileName                = StringUtil.concat(
							sm_appId, DEFAULT_FILE_SUFFIX);
				int         fileLimit               = DEFAULT_FILE_LIMIT;
				int         fileCount               = DEFAULT_FILE_COUNT;
				boolean     fileAppend              = DEFAULT_FILE_APPEND;
				Level       level                   = DEFAULT_LEVEL;
				String      levelStr                = null;
				boolean     unknownLevel            = false;
				ResourceException   resourceException       = null;

				// Lee propiedades del ambiente
				try
					{
						Environment env = Environment.getInstance();
						sm_appId = env.getString(
								"logger.app.id", sm_appId);
						// The default file name follows the configured app id, e.g. "default"
						// gives "default_%u_%g.log"; %u and %g are FileHandler's unique and
						// generation numbers.
						String   defaultFileName = StringUtil.concat(
									sm_appId, DEFAULT_FILE_SUFFIX);
						fileName = env.getString(
								"logger.file.name", defaultFileName);
						fileLimit = env.getInt("logger.file.limit", fileLimit);
						fileCount = env.getInt("logger.file.count", fileCount);
						fileAppend = env.getBoolean(
								"logger.file.append", fileAppend);
						// A null default tells an absent level apart from an invalid one.
						levelStr = env.getString("logger.level", null);

						if (levelStr != null)
							{
								try
									{
										// Upper-casing accepts "fine" as FINE. An invalid name
										// keeps INFO and is only flagged, because no handler
										// exists yet to report it.
										level = Level.parse(levelStr.toUpperCase());
									}
								catch (IllegalArgumentException exc)
									{
										unknownLevel = true;
									}
							}
					}
				catch (ResourceException exc)
					{
						resourceException = exc;
					}

				// E.g. "default" becomes "<default>". Loggers named "<default>.some.Class" are
				// descendants of this logger and reach its level and handler.
				sm_appId = StringUtil.concat("<", sm_appId, ">");

				// Construye el logger 'top-level' de la aplicacion
				Logger logger = Logger.getLogger(sm_appId);
				logger.setLevel(level);
				// Records are not passed on to the root logger's handlers, so each record is
				// written once, by the handler below.
				logger.setUseParentHandlers(false);

				// Remueve los handlers existentes, cerrandolos
				Handler[] handlers = logger.getHandlers();

				// The logger is shared by name within the JVM, so any earlier handlers are closed
				// and removed to avoid duplicate output and open files.
				for (int i = 0; i < handlers.length; ++i)
					{
						Handler handler = handlers[i];
						handler.close();
						logger.removeHandler(handler);
					}

				// Crea el file handler (si es posible)
				Handler       handler        = null;
				IOException     ioException    = null;

				try
					{
						// With the defaults this keeps at most 2 files of 51200 bytes each,
						// rotating through generations 0 and 1.
						handler = new FileHandler(
								fileName, fileLimit, fileCount, fileAppend);
					}
				catch (IOException exc)
					{
						ioException = exc;
						// Falls back to the console; the IOException is kept and reported through
						// this handler.
						handler = new ConsoleHandler();
					}

				handler.setFormatter(new SimpleFormatter());
				logger.addHandler(handler);

				// Construye un logger object para esta clase (para utilizarlo
				// para reportar noticias/errores al crear la configuracion
				// del logger)
				try
					{
						String name = StringUtil.concat(
									sm_appId, ".", LoggerUtil.class.getName());
						// This is a child of the top-level logger, so the notices below go through
						// the handler that was just installed.
						logger = Logger.getLogger(name);

						// Noticias sobre la configuracion
						if (unknownLevel)
							{
								String[] params =
								{
									levelStr,
												level.toString()
								};
								logger.log(Level.SEVERE,
										"Unrecognized log level:{0}. "
										+ "Using default level:{1}",
										params);
							}

						if (resourceException != null)
							{
								logger.log(Level.SEVERE, null, resourceException);
							}

						if (ioException != null)
							{
								logger.log(Level.SEVERE, null, ioException);
							}
					}
				finally
					{
						// Indica que la inicializacion fue completada
						sm_init = true;
					}
			}
	}


	/**
	 * Read and written only inside the synchronized init().
	 */
	private static boolean sm_init = false;
	private static String sm_appId;
	private static final String DEFAULT_APP_ID           = "default";
	private static final Level DEFAULT_LEVEL            = Level.INFO;
	private static final String DEFAULT_FILE_SUFFIX     = "_%u_%g.log";
	private static final int DEFAULT_FILE_LIMIT        = 1024 * 50;
	private static final int DEFAULT_FILE_COUNT        = 2;
	private static final boolean DEFAULT_FILE_APPEND       = true;
}

package sba.common.dao.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.exc.ExceptionLogger;
import sba.common.logging.LoggerUtil;

/**
 * Utilitario para operaciones JDBC.
 */
public final class JdbcUtil {

	//*****************************************************************************
	// * Constant
	//*****************************************************************************

	/* public */

	public static final char WILDCARD_ANY_STRING = '%';

	public static final char WILDCARD_ANY_CHAR = '_';

	/**
	 * Escape character meant to precede a literal % or _ in LIKE patterns.
	 */
	public static final String WILDCARD_ESCAPE = "\\";

	//*****************************************************************************
	// *  Method
	//*****************************************************************************

	/**
	 * Método <i>Null-safe</i>.
	 * Lee el último objeto {@link java.sql.SQLWarning}
	 * para cada objeto SQLWarning de la cadena.
	 * El objeto sqlWarning es redirigido al Logger con el nombre
	 * de la clase actual.
	 * @param con objeto Connection
	 */
	public static void checkWarnings(Connection con) {
		// Any Throwable is swallowed, including logging errors. Warnings are cleared after logging
		// so the next check doesn't log them again.
		if (con != null) {
			try {
				logWarnings(con.getWarnings());
				con.clearWarnings();
			} catch (Throwable ignore) {
			}
		}
	}

	/**
	 * Método <i>Null-safe</i>.
	 * Lee el último objeto {@link java.sql.SQLWarning}
	 * para cada objeto SQLWarning de la cadena.
	 * El objeto sqlWarning es redirigido al Logger con el nombre
	 * de la clase actual.
	 * @param stmt objeto Statement
	 */
	public static void checkWarnings(Statement stmt) {
		if (stmt != null) {
			try {
				logWarnings(stmt.getWarnings());
				stmt.clearWarnings();
			} catch (Throwable ignore) {
			}
		}
	}

	/**
	 * Método <i>Null-safe</i>.
	 * Lee el último objeto {@link java.sql.SQLWarning}
	 * para cada objeto SQLWarning de la cadena.
	 * El objeto sqlWarning es redirigido al Logger con el nombre
	 * de la clase actual.
	 * @param rs objeto ResultSet
	 */
	public static void checkWarnings(ResultSet rs) {
		if (rs != null) {
			try {
				logWarnings(rs.getWarnings());
				rs.clearWarnings();
			} catch (Throwable ignore) {
			}
		}
	}

	/**
	 * Método <i>Null-safe</i>.
	 * Cierra un objeto {@link java.sql.ResultSet} ignorando cualquier excepción
	 * relacionada con getXxx() o close().
	 * Los avisos (warnings) de rs son enviados a checkWarnings() antes del cierre.
	 * Si rs.getStatement() devuelve un statement no null, el método close recibe
	 * dicho statement como parámetro. De otra forma se invoca el método close del
	 * objeto <code>ResultSet</code>.
	 * Los errores que no son SQLException se registran con
	 * {@link ExceptionLogger#log(Throwable)}.
	 * @param rs objeto ResultSet
	 */
	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				checkWarnings(rs); // asociado a rs

				// Closing the producing statement also closes rs, as JDBC requires. The statement
				// is therefore unusable after this call.
				final Statement stmt = rs.getStatement();

				// JDBC 2.0:
				// "Note: When a Statement is closed,
				// all ResultSet objects it produced are closed automatically" 
				if (stmt != null) {
					close(stmt);
				} else {
					// Only reached when the driver reports no statement for rs.
					rs.close();
				}
			} catch (SQLException ignore) {
				//se ignora
			} catch (Throwable ignore) {
				// SQLException is dropped silently. Any other Throwable is logged but never
				// rethrown.
				ExceptionLogger.getInstance().log(ignore);
			}
		}
	}

	/**
	 * Método <i>Null-safe</i>.
	 * Cierra un objeto {@link java.sql.Statement} ignorando cualquier excepción
	 * relacionada con la invocación del método close().
	 * Antes de cerrar, los avisos (warnings) del stmt son manejados por
	 * checkWarnings().
	 * El método sustituye las implementaciones redundantes
	 *   <code>try { if(stmt != null){stmt.close();} } 
	 *   catch(SQLException ignore){}</code>
	 * que se requieren en el fragmento finally.
	 * Los errores que no son SQLException se registran con
	 * {@link ExceptionLogger#log(Throwable)}.
	 * @param stmt objeto Statement
	 */
	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				checkWarnings(stmt); // asociado a stmt
				// Warnings are read before close, because they cannot be read from a closed
				// statement.
				stmt.close();
			} catch (SQLException ignore) {
				//se ignora
			} catch (Throwable ignore) {
				ExceptionLogger.getInstance().log(ignore);
			}
		}
	}

	/**
	 * Método <i>Null-safe</i>.
	 * Cierra un objeto {@link java.sql.Connection} ignorando cualquier excepción
	 * relacionada con la invocación del método close().
	 * Antes de cerrar, los avisos (warnings) de la conexión son manejados por
	 * checkWarnings().
	 * El método sustituye las implementaciones redundantes
	 * <code>try { if(con != null){con.close();} } 
	 *   catch(SQLException ignore){}</code>
	 * que se requieren en el fragmento finally.
	 * Los errores que no son SQLException se registran con
	 * {@link ExceptionLogger#log(Throwable)}.
	 * @param con objeto Connection
	 */
	public static void close(Connection con) {
		if (con != null) {
			try {
				checkWarnings(con);
				// Warnings are checked first for the same reason as statements: a closed
				// connection may not report them.
				con.close();
			} catch (SQLException ignore) {
				//se ignora
			} catch (Throwable ignore) {
				ExceptionLogger.getInstance().log(ignore);
			}
		}
	}

	/**
	 * Método <i>Null-safe</i>.
	 * Define el <b>fetchSize</b> en rs.setFetchSize(fetchSize)
	 * 
	 * @param rs objeto ResultSet
	 * @param fetchSize tamaño del fetch size
	 */
	public static void setFetchSize(ResultSet rs, int fetchSize) {
		if (rs != null) {
			try {
				// Failures are ignored, so the fetch size acts only as a hint.
				rs.setFetchSize(fetchSize);
			} catch (SQLException ignore) {
				//se ignora
			} catch (Throwable ignore) {
				ExceptionLogger.getInstance().log(ignore);
			}
		}
	}

	private JdbcUtil() {
	}

	private static void logWarnings(SQLWarning sqlWarning) {

		Logger logger = LoggerUtil.getLogger(JdbcUtil.class);

		SQLWarning warn = sqlWarning;

		// Each warning in the chain is logged separately at WARNING level.
		while (warn != null) {
			logger.log(Level.WARNING, null, warn);
			warn = warn.getNextWarning();
		}
	}
}

package sba.common.resource;

import java.sql.Connection;

/**
 * Niveles de aislamiento de transacciones.
 * <p>
 */
final public class IsolationLevel
{
	/** Indica que pueden ocurrir lecturas sucias. */
	final public static IsolationLevel READ_UNCOMMITTED;

	/** Indica que no puede ocurrir ninguna lectura sucia. */
	final public static IsolationLevel READ_COMMITTED;

	/** Indica que no puede ocurrir ninguna lectura no repetible. */
	final public static IsolationLevel REPEATABLE_READ;

	/** Indica que no puede ocurrir ninguna lectura de fantasma. */
	final public static IsolationLevel SERIALIZABLE;

	/**
	 * Obtiene el entero correspondiente en JDBC.
	 *
	 * @return  el entero que corresponde al nivel en JDBC.
	 */
	int getJdbcIsolationLevel()
	{
		// One of the java.sql.Connection TRANSACTION_* constants, as accepted by
		// Connection.setTransactionIsolation.
		return m_jdbcIsolationLevel;
	}


	/**
	 * Private: only the four constants below ever exist, so instances can be compared by identity.
	 */
	private IsolationLevel(
	int jdbcIsolationLevel)
	{
		m_jdbcIsolationLevel = jdbcIsolationLevel;
	}

	///////////////////////////////////////////////////////////////////////////
	private int m_jdbcIsolationLevel;
	/**
	 * Assigns the blank final constants once, when the class loads.
	 */
	static
	{
		READ_UNCOMMITTED = new IsolationLevel(
				Connection.TRANSACTION_READ_UNCOMMITTED);
		READ_COMMITTED = new IsolationLevel(
				Connection.TRANSACTION_READ_COMMITTED);
		REPEATABLE_READ = new IsolationLevel(
				Connection.TRANSACTION_REPEATABLE_READ);
		SERIALIZABLE = new IsolationLevel(
				Connection.TRANSACTION_SERIALIZABLE);
	}
}

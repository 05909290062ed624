package sba.common.resource;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.EJBContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.cci.ConnectionFactory;
import javax.sql.DataSource;

/**
 * {@link ServiceContext} para el caso 'managed'.
 * <p>
 */
public final class ManagedServiceContext
		extends ServiceContext
{
	/**
	 * Obtiene un objeto para manejar transacciones.
	 *
	 * @return  el objeto 'user transaction'.
	 */
	public SimpleUserTransaction getUserTransaction()
	{
		// Created on first use and then reused, so closeTransaction checks the same instance that
		// callers were given.
		if (m_simpleUserTrans == null)
			{
				m_simpleUserTrans = new SimpleUserTransaction(
							m_ejbContext.getUserTransaction(), this);
			}

		return m_simpleUserTrans;
	}


	public void setRollbackOnly()
	{
		// Transaction outcome is controlled by the EJB container through its context.
		m_ejbContext.setRollbackOnly();
	}


	public boolean getRollbackOnly()
	{
		return m_ejbContext.getRollbackOnly();
	}


	public Principal getCallerPrincipal()
	{
		return m_ejbContext.getCallerPrincipal();
	}


	public boolean isCallerInRole(
	String roleName)
	{
		return m_ejbContext.isCallerInRole(roleName);
	}


	ManagedServiceContext(
	EJBContext ejbContext)
	{
		m_ejbContext = ejbContext;
	}


	Connection doGetJdbcConnectionRef(
	String connectionId) throws ResourceException
	{
		try
			{
				DataSource ds = (DataSource) getConnectionFactory(connectionId);

				return ds.getConnection();
			}
		catch (SQLException exc)
			{
				throw new ResourceException(exc);
			}
	}


	javax.resource.cci.Connection doGetJcaConnectionRef(
	String connectionId) throws ResourceException
	{
		try
			{
				ConnectionFactory cf = (ConnectionFactory) getConnectionFactory(connectionId);

				// javax.resource.ResourceException has the same simple name as this package's
				// exception, hence the qualified names.
				return cf.getConnection();
			}
		catch (javax.resource.ResourceException exc)
			{
				throw new ResourceException(exc);
			}
	}


	/**
	 * m_simpleUserTrans is still null here if getUserTransaction was never called.
	 */
	void closeTransaction(
	boolean doRollback)
	{
		/*
		 * Solo se asegura que la 'user transaction' quede cerrada;
		 * 'doRollback' no se utiliza en el caso 'managed'.
		 */
		ensureUserTransactionIsClosed(m_simpleUserTrans);
	}


	/**
	 * connFactoryId names an environment property whose value is the JNDI name, not the JNDI name
	 * itself.
	 */
	private Object getConnectionFactory(
	String connFactoryId) throws ResourceException
	{
		try
			{
				/*
				 * Obtiene el 'URL' para el 'connection factory'. Para esto,
				 * se busca una propiedad con nombre igual al identificador
				 * que recibe como parametro este metodo.
				 */
				String connFactoryUrl = (String)
								Environment.getInstance().get(connFactoryId);

				/*
				 * Obtiene el connection factory a traves de JNDI.
				 * Se utilizara un 'InitialContext' para la busqueda.
				 */
				return (new InitialContext().lookup(connFactoryUrl));
			}
		catch (NamingException exc)
			{
				// Naming failures from the lookup are wrapped in this package's unchecked
				// ResourceException.
				throw new ResourceException(exc);
			}
	}

	///////////////////////////////////////////////////////////////////////////    
	private EJBContext m_ejbContext;
	private SimpleUserTransaction m_simpleUserTrans;
}

/*
 * Gives a service running outside an application container its context: a local transaction, a
 * caller principal read from the environment, and JDBC connections opened through DriverManager
 * with settings taken from Environment. init fixes the transaction mode from three flags and, for
 * a new container-style transaction, begins it at once; closeTransaction later commits it, rolls
 * it back or marks it. The transaction object is created lazily by _getUserTransaction and shared
 * by every transactional method, so hasTransactionContext and closeTransaction treat one that was
 * never created as no transaction. Driver classes named in the environment are loaded once, when
 * the class is initialised.
 */
package sba.common.resource;

import java.io.Serializable;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.transaction.Status;
import javax.transaction.SystemException;

import sba.common.logging.LoggerUtil;
import sba.common.util.ClassUtil;
import sba.common.util.StringUtil;

/**
 * Implementación del contexto de un servicio en un ambiente fuera del contenedor
 * de aplicaciones.
 */
public final class UnmanagedServiceContext extends ServiceContext {
    /** Constructor para los implementadores. **/
    UnmanagedServiceContext(boolean programmaticTrans, 
                            boolean rollbackOnlyEnabled, 
                            boolean newTrans, 
                            TransactionSynchronization transSync) {
    
        init(programmaticTrans, rollbackOnlyEnabled, newTrans, transSync);
    }
    
    @Override
    public SimpleUserTransaction getUserTransaction() {
        // Only a context built for programmatic transactions hands out its transaction; in the
        // other mode init and closeTransaction manage it.
        if (!m_programmaticTrans) {
            throw new IllegalStateException("EJB 2.0: $17.6.2.10 (pp 361)");
        }
        
        return _getUserTransaction();
    }
    
    @Override
    public void setRollbackOnly() {
        // Reachable only in container-style mode, because init forces m_rollbackOnlyEnabled to
        // false whenever transactions are programmatic.
        if (!m_rollbackOnlyEnabled) {
            throw new IllegalStateException(
                "EJB 2.0: $17.3.3.1 (pp 347), "
                + "$17.6.1 (pp 357), "
                + "$17.6.2.8 (pp 360)"
            );
        }
        
        try {
            // After this mark, closeTransaction rolls back a transaction begun by init even when
            // no rollback was requested, since it checks for STATUS_MARKED_ROLLBACK.
            _getUserTransaction().getJtaUserTransaction().setRollbackOnly();
        } catch (SystemException exc) {
            throw new sba.common.exc.SystemException(exc);
        }
    }
    
    @Override
    public boolean getRollbackOnly() {
        if (!m_rollbackOnlyEnabled) {
            throw new IllegalStateException(
                "EJB 2.0: $17.3.3.1 (pp 347), "
                + "$17.6.1 (pp 357), "
                + "$17.6.2.9 (pp 361)"
            );
        }
        
        try {
            // True only for a transaction marked rollback-only; an active transaction or no
            // transaction yields false.
            return _getUserTransaction().getStatus() == Status.STATUS_MARKED_ROLLBACK;
        } catch (UserTransactionException exc) {
            throw new sba.common.exc.SystemException(exc);
        }
    }

    @Override
    public Principal getCallerPrincipal() {
        try {
            Environment env = Environment.getInstance();
            // The name is whatever the environment holds under the JNDI security-principal key; a
            // ResourceException from that lookup becomes an unchecked SystemException.
            String name = env.getString(Context.SECURITY_PRINCIPAL);
            return new SimplePrincipal(name);
        } catch (ResourceException exc) {
            throw new sba.common.exc.SystemException(exc);
        }
    }
    
    @Override
    public boolean isCallerInRole(String roleName) {
        throw new sba.common.exc.SystemException("Todavía no está implementado!!!");
    }

    @Override
    public Object clone() {
        return super.clone();
    }
    
    @Override
    boolean hasTransactionContext() {
        // No transaction object has been created yet, so nothing can have begun.
        if (m_simpleUserTrans == null) {
            return false;
        }
        
        try {
            // Both an active and a rollback-marked transaction count as a transaction context.
            return m_simpleUserTrans.getStatus() != Status.STATUS_NO_TRANSACTION;
        } catch (UserTransactionException exc) {
            throw new sba.common.exc.SystemException(exc);
        }
    }
    
    @Override
    Connection doGetJdbcConnectionRef(String connectionId) throws ResourceException {
        try {
            Environment env = Environment.getInstance();
            // Three entries are read per connection id: for id "db", the URL under "db", the user
            // under "db.username" and the password under "db.password".
            String url = env.getString(connectionId);
            String envEntryName = StringUtil.concat(connectionId, ".username");
            String username = env.getString(envEntryName);
            envEntryName = StringUtil.concat(connectionId, ".password");
            String password = env.getString(envEntryName);
            // In either transactional mode, its own or that of the transaction it joined, auto-commit
            // is off, so only the transaction's commit or rollback of this connection decides its outcome.
            Connection conn = DriverManager.getConnection(url, username, password);
            conn.setAutoCommit(!m_transactional);
            return conn;
        } catch (SQLException exc) {
            throw new ResourceException(exc);
        }
    }
    
    @Override
    javax.resource.cci.Connection doGetJcaConnectionRef(String connectionId) {
        throw new sba.common.exc.SystemException("Todavía no está implementado!!!");
    }
    
    @Override
    void closeTransaction(boolean doRollback) {
        // Nothing was ever begun or joined through this context, so there is nothing to close.
        if (m_simpleUserTrans == null) {
            return;
        }
        
        try {
            if (m_programmaticTrans) {
                if (doRollback) {
                    // Rollback is skipped when no transaction is open, so a transaction the caller
                    // already ended is left alone.
                    if (m_simpleUserTrans.getStatus() != Status.STATUS_NO_TRANSACTION) {
                        m_simpleUserTrans.rollback();
                    }
                } else {
                    ensureUserTransactionIsClosed(m_simpleUserTrans);
                }
            } else {
                // El contexto de transacción se maneja automáticamente
                if (m_newTrans) {
                    // Se confirma salvo que deba deshacerse o esté marcada
                    // para deshacerse
                    if (doRollback || (m_simpleUserTrans.getStatus() == Status.STATUS_MARKED_ROLLBACK)) {
                        // A rollback request and a rollback-only mark both lead here; only an
                        // unmarked transaction with no rollback request is committed.
                        m_simpleUserTrans.rollback();
                    } else {
                        m_simpleUserTrans.commit();
                    }
                } else if (doRollback) {
                    // A joined transaction is not ended here; it is only marked rollback-only, and
                    // the exception reports the failure to the caller. Without a rollback request
                    // a joined transaction is left untouched.
                    m_simpleUserTrans.getJtaUserTransaction().setRollbackOnly();
                    throw new TransactionRolledbackException((String) null);

                }

            }
        } catch (UserTransactionException exc) {
            throw new sba.common.exc.SystemException(exc);
        } catch (SystemException exc) {
            throw new sba.common.exc.SystemException(exc);
        }
    }
    void init(boolean programmaticTrans, 
              boolean rollbackOnlyEnabled, 
              boolean newTrans, 
              TransactionSynchronization transSync) {
        
        m_programmaticTrans = programmaticTrans;
        // With programmaticTrans true, both rollback-only support and new-transaction handling end
        // up false, whatever was passed in.
        m_rollbackOnlyEnabled = !m_programmaticTrans && rollbackOnlyEnabled;
        m_newTrans = !m_programmaticTrans && newTrans;
        // A clone that joins a transactional context keeps the mode of the transaction it joins.
        m_transactional = m_transactional || m_programmaticTrans || m_rollbackOnlyEnabled;
        
        if (m_newTrans) {
            try {
                // The synchronization is registered before begin; a null transSync just skips
                // registration.
                if (transSync != null) {
                    _getUserTransaction().registerSynchronization(transSync);
                }
                _getUserTransaction().begin();
            } catch (UserTransactionException exc) {
                throw new sba.common.exc.SystemException(exc);
            }
        }
    }
    
    private SimpleUserTransaction _getUserTransaction() {
        // Created on first use and reused afterwards, so every call works on one transaction whose
        // UnmanagedUserTransaction reads its connections back from this context.
        if (m_simpleUserTrans == null) {
            m_simpleUserTrans = new SimpleUserTransaction(
                new UnmanagedUserTransaction(this), 
                this
            );
        }
        
        return m_simpleUserTrans;
    }
    
    private static void registerDrivers() {
        String drivers = null;
        
        try {
            // A missing "jdbc.drivers" entry yields null, so no driver is loaded; a failed lookup
            // is logged as severe and likewise loads none.
            drivers =  Environment.getInstance().getString("jdbc.drivers", null);
        } catch (ResourceException exc) {
            Logger logger = LoggerUtil.getLogger(UnmanagedServiceContext.class);
            logger.log(Level.SEVERE, null, exc);
        }
        
        if (drivers != null) {
            // Class names are colon-separated and StringTokenizer skips empty tokens:
            // "a.Driver::b.Driver" loads a.Driver and b.Driver.
            StringTokenizer tokenizer = new StringTokenizer(drivers, ":");
            
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                registerDriver(token);
            }
        }
    }
    
    private static void registerDriver(String className) {
        try {
            // A class that cannot be found is logged with its name, and the remaining names are
            // still tried.
            ClassUtil.forName(className, null);
        } catch (ClassNotFoundException exc) {
            Logger logger = LoggerUtil.getLogger(UnmanagedServiceContext.class);
            String str = "Driver no encontrado: {0}";
            logger.log(Level.SEVERE, str, className);
        }
    }
    
    /**
     * Null until _getUserTransaction first runs.
     */
    private SimpleUserTransaction m_simpleUserTrans;
    private boolean m_programmaticTrans;
    /**
     * Set only by init, which keeps it false whenever m_programmaticTrans is true.
     */
    private boolean m_rollbackOnlyEnabled;
    private boolean m_newTrans;
    /**
     * Decides whether new JDBC connections get auto-commit off; once true, init does not turn it
     * back to false.
     */
    private boolean m_transactional;
    
    /**
     * Principal whose equality and hash code come from its name alone.
     */
    private static final class SimplePrincipal
        implements Principal, Serializable {
        
        public SimplePrincipal(String name) {
            m_name = name;
        }

        @Override
        public String getName() {
            return m_name;
        }

        @Override
        public String toString() {
            return m_name;
        }

        @Override
        public boolean equals(Object obj) {
            boolean equals;
            
            if (obj == this) {
                equals = true;
            } else if (!(obj instanceof SimplePrincipal)) {
                equals = false;
            } else {
                SimplePrincipal other = (SimplePrincipal) obj;
                equals = m_name.equals(other.m_name);
            }
            
            return equals;
        }

        @Override
        public int hashCode() {
            return m_name.hashCode();
        }
        
        private String m_name;
    }
    
    static {
        // Runs once, on class initialisation, before any instance can open a JDBC connection.
        registerDrivers();
    }
}

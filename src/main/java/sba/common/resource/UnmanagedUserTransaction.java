/*
 * Implements a local, non-distributed transaction kept as two flags, begun and rollback-only, and
 * on commit or rollback acts on the single JDBC connection held by its service context. begin only
 * sets the begun flag. commit and rollback require it, call JDBC only when a connection exists
 * with auto-commit off, and reset both flags even when that JDBC call fails. A context holding
 * more than one connection, or a non-JDBC one, makes commit and rollback fail.
 */
package sba.common.resource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class UnmanagedUserTransaction implements UserTransaction {

    UnmanagedUserTransaction(ServiceContext serviceContext) {
        m_serviceContext = serviceContext;        
        // Starts with no transaction and no rollback mark.
        reset();
    }
    
    @Override
    public void begin() throws NotSupportedException {
        // One transaction at a time: a second begin before commit or rollback is refused.
        if (m_begin) {
            throw new NotSupportedException(
                "Uncommited previous transaction. EJB 2.0: " +
                "$17.6.1 (pp 357)"
            );
        }
        
        m_begin = true;
    }
    
    @Override
    public void commit() 
        throws RollbackException, SecurityException, IllegalStateException, SystemException {

        checkBegin();
        
        if (m_rollbackOnly) {
            // Thrown before the try, so the flags are not reset, and the transaction keeps
            // reporting marked-rollback until rollback is called.
            throw new RollbackException(
                "The transaction has been marked for rollback only"
            );
        }
        
        try {
            Connection conn = getConnection();
            
            // With no connection opened, or one in auto-commit mode (JDBC refuses commit there),
            // there is nothing to commit, but the state is still reset.
            if (conn != null && !conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException exc) {
            // The SQLException is kept as the cause of the JTA SystemException, and finally still
            // resets the flags.
            throw (SystemException) new SystemException().initCause(exc);
        } finally {
            reset();
        }
    }
    
    @Override
    public void rollback() throws SecurityException, IllegalStateException, SystemException {
        checkBegin();
        
        try {
            Connection conn = getConnection();
            
            // As with commit, no connection or auto-commit on means no JDBC rollback, but the
            // flags are still reset.
            if (conn != null && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException exc) {
            throw (SystemException) new SystemException().initCause(exc);
        } finally {
            reset();
        }
    }

    @Override
    public void setRollbackOnly() throws IllegalStateException {
        checkBegin();
        m_rollbackOnly = true;
    }

    @Override
    public int getStatus() {
        // The rollback mark outranks the begun flag, so a marked transaction does not report
        // itself as active.
        if (m_rollbackOnly) {
            return Status.STATUS_MARKED_ROLLBACK;
        }
        
        return m_begin ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
    }

    @Override
    public void setTransactionTimeout(int param) {
        // No hace nada!!!
    }
    
    private void checkBegin() throws IllegalStateException {
        if (!m_begin) {
            throw new IllegalStateException(
                "The current thread is not associated with a transaction"
            );
        }
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Connection getConnection() throws SystemException {
        Map connections = m_serviceContext.getConnections();
        
        // A null or empty map means no connection was opened, so there is nothing to commit or
        // roll back.
        if ((connections == null) || (connections.size() == 0)) {
            return null;
        } else if (connections.size() > 1) {
            throw new SystemException(
                "Transaction Manager implementation does not support " +
                "distributed transactions"
            );
        }
        
        // Exactly one entry is left at this point, and it is taken as the transaction's
        // connection.
        Object connRef = connections.values().iterator().next();
        
        if (!(connRef instanceof JdbcConnectionRef)) {
            throw new SystemException(
                "Transaction Manager implementation only supports " +
                "JDBC connections"
            );
        }
        
        JdbcConnectionRef jdbcConnRef = (JdbcConnectionRef) connRef;
        return jdbcConnRef.get();
    }
    
    private void reset() {
        m_begin = false;
        m_rollbackOnly = false;
    }
    
    private boolean m_begin;
    private boolean m_rollbackOnly;
    private ServiceContext m_serviceContext;
}

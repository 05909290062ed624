/*
 * Wraps a JTA UserTransaction for a ServiceContext, turning its checked exceptions into
 * UserTransactionException and running registered TransactionSynchronization callbacks around
 * begin, commit and rollback. begin first closes the context's open connections unless the wrapped
 * transaction is an UnmanagedUserTransaction, then starts it and calls afterBegin. commit calls
 * beforeCompletion, commits, then calls afterCompletion(true). rollback calls
 * afterCompletion(false) only after the rollback succeeds. Callbacks run in registration order
 * over a snapshot of the list.
 */
package sba.common.resource;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class SimpleUserTransaction
{

//
// Constants
//

  private static final TransactionSynchronization[] EMPTY_SYNCS_ARRAY = new TransactionSynchronization[]{};
  private static final int SYNCS_INIT_CAPACITY = 2;


//
// Attributes
//

  private UserTransaction m_ut;
  private ServiceContext m_serviceContext;
  private List /*TransactionSynchronization*/ m_transSyncList;


//
// Behavior
//

  public void begin() throws UserTransactionException
  {
    // Open connections are closed before beginning, unless the transaction
    // is an UnmanagedUserTransaction
    if (!(m_ut instanceof UnmanagedUserTransaction))
      m_serviceContext.closeConnections();

    // closeConnections closes every ConnectionRef and empties the context's map, so later
    // getConnectionRef calls create connections after begin instead of reusing earlier ones.
    try
    {
      m_ut.begin();
    }
    catch(NotSupportedException exc)
    {
      throw new UserTransactionException(exc);
    }
    catch(SystemException exc)
    {
      throw new UserTransactionException(exc);
    }


    // Execute 'afterBegin' in the order they were registered
    TransactionSynchronization[] transSyncArr = getTransSyncArray();
    // If m_ut.begin throws, no afterBegin runs; if one afterBegin throws, the transaction stays
    // begun and the remaining callbacks are skipped.
    for (int i=0; i<transSyncArr.length; i++)
      transSyncArr[i].afterBegin();
  }

  public void commit() throws UserTransactionException
  {
    // Execute 'beforeCompletion' in the order they were registered
    TransactionSynchronization[] transSyncArr = getTransSyncArray();
    // An exception from beforeCompletion propagates here, so m_ut.commit is never reached and the
    // transaction stays uncommitted.
    for (int i=0; i<transSyncArr.length; i++)
      transSyncArr[i].beforeCompletion();


    try
    {
      m_ut.commit();
    }
    catch(RollbackException exc)
    {
      throw failedCommit(exc);
    }
    catch(HeuristicMixedException exc)
    {
      throw failedCommit(exc);
    }
    catch(HeuristicRollbackException exc)
    {
      throw failedCommit(exc);
    }
    catch(SecurityException exc)
    {
      // Security and illegal-state failures are wrapped without any afterCompletion call, unlike
      // the four cases routed through failedCommit.
      throw new UserTransactionException(exc);
    }
    catch(IllegalStateException exc)
    {
      throw new UserTransactionException(exc);
    }
    catch(SystemException exc)
    {
      throw failedCommit(exc);
    }


    // Execute 'afterCompletion' in the order they were registered
    transSyncArr = getTransSyncArray();
    // A fresh snapshot is taken, so synchronizations registered or removed during beforeCompletion
    // or the commit itself are honored.
    for (int i=0; i<transSyncArr.length; i++)
      transSyncArr[i].afterCompletion(true);
  }

  public void rollback() throws UserTransactionException
  {
    try
    {
      // afterCompletion(false) runs only when this returns normally; each of the three wrapped
      // failures skips it.
      m_ut.rollback();
    }
    catch(SecurityException exc)
    {
      throw new UserTransactionException(exc);
    }
    catch(IllegalStateException exc)
    {
      throw new UserTransactionException(exc);
    }
    catch(SystemException exc)
    {
      throw new UserTransactionException(exc);
    }


    // Execute 'afterCompletion' in the order they were registered
    TransactionSynchronization[] transSyncArr = getTransSyncArray();
    for (int i=0; i<transSyncArr.length; i++)
      transSyncArr[i].afterCompletion(false);
  }

  public int getStatus()
      throws UserTransactionException
  {
    try
    {
      // Returns a javax.transaction.Status constant; ServiceContext.ensureUserTransactionIsClosed
      // rolls back whenever this is anything but STATUS_NO_TRANSACTION.
      return m_ut.getStatus();
    }
    catch(SystemException exc)
    {
      throw new UserTransactionException(exc);
    }
  }

  public void setTransactionTimeout(int timeout)
      throws UserTransactionException
  {
    try
    {
      m_ut.setTransactionTimeout(timeout);
    }
    catch(SystemException exc)
    {
      throw new UserTransactionException(exc);
    }
  }

  public void registerSynchronization(TransactionSynchronization transSync)
  {
    if (transSync == null)
      throw new IllegalArgumentException();

    // Lazy creation of list of transactionSync's
    if (m_transSyncList == null)
    {
      m_transSyncList = new ArrayList(SYNCS_INIT_CAPACITY);
      m_transSyncList.add(transSync);
    }
    else
    {
      // Duplicates by equals are ignored, so a synchronization registered twice is still called
      // once per event.
      if (!m_transSyncList.contains(transSync))
        m_transSyncList.add(transSync);
    }
  }

  public void unregisterSynchronization(TransactionSynchronization transSync)
  {
    if (transSync == null)
      throw new IllegalArgumentException();

    // Because duplicates never enter the list, this removes the single equal entry if present;
    // with no list yet it does nothing.
    if (m_transSyncList != null)
      m_transSyncList.remove(transSync);
  }

  public void unregisterAllSynchronizations()
  {
    if (m_transSyncList != null)
      m_transSyncList.clear();
  }


//
// Initialization
//

  SimpleUserTransaction(UserTransaction userTransaction, ServiceContext serviceContext)
  {
    // m_serviceContext is used only by begin, and only when m_ut is not an
    // UnmanagedUserTransaction.
    m_ut = userTransaction;
    m_serviceContext = serviceContext;
  }


//
// Auxiliary methods
//

  UserTransaction getJtaUserTransaction()
  {
    return m_ut;
  }

  // A commit that failed but still ended the transaction rolled it back: 'afterCompletion' is told
  // so. One that left it open, marked for rollback, leaves that to its rollback.
  private UserTransactionException failedCommit(Exception exc)
  {
    try
    {
      // Example: a RollbackException after which getStatus reports STATUS_NO_TRANSACTION gives
      // each synchronization afterCompletion(false) before the exception is wrapped; any other
      // status skips the callbacks.
      if (m_ut.getStatus() == Status.STATUS_NO_TRANSACTION)
      {
        TransactionSynchronization[] transSyncArr = getTransSyncArray();
        for (int i=0; i<transSyncArr.length; i++)
          transSyncArr[i].afterCompletion(false);
      }
    }
    catch(SystemException ignore)
    {
    }
    return new UserTransactionException(exc);
  }

  private final TransactionSynchronization[] getTransSyncArray()
  {
    if (m_transSyncList == null)
      return EMPTY_SYNCS_ARRAY;

    // Copying into an exactly sized array lets callbacks change m_transSyncList without disturbing
    // the loop that iterates over the copy.
    TransactionSynchronization[] transSyncArr = new TransactionSynchronization[m_transSyncList.size()];
    m_transSyncList.toArray(transSyncArr);
    return transSyncArr;
  }

}

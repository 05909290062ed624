package sba.common.resource;

/**
 * Called by SimpleUserTransaction in registration order. afterCompletion is skipped when commit or
 * rollback throws, and one instance registered twice is called once.
 */
public interface TransactionSynchronization
{

//
// Common behavior
//

  /**
   * This method is called after the transaction associated with this synchronization has begun.
   */
  public void afterBegin();

  /**
   * This method is called before the transaction associated with this synchronization is committed.
   * Exceptions thrown by this method are propagated by commit.
   */
  public void beforeCompletion();

  /**
   * This method is called after the transaction associated with this synchronization completes.
   * @param status true if the transaction was committed, false if it was rolled back.
   */
  public void afterCompletion(boolean status);

}

/*
 * Adds nothing to SystemException: each constructor forwards a message, a cause or both, so
 * callers can catch this type separately.
 */
package sba.common.resource;

import sba.common.exc.SystemException;

public class TransactionRolledbackException
    extends SystemException
{

//
// XXTors
//

  public TransactionRolledbackException(String msg)
  {
    super(msg);
  }

  public TransactionRolledbackException(Throwable cause)
  {
    super(cause);
  }

  public TransactionRolledbackException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}

/*
 * Each constant builds the UnmanagedServiceContext that ServiceContext._openServiceContext pushes
 * for a standalone call, given the context on top of the thread's stack (null when there is none)
 * and an optional TransactionSynchronization. Where the parent reports hasTransactionContext,
 * REQUIRED, SUPPORTS and MANDATORY clone it, so the child shares the parent's connection map and
 * leaves closing those connections to the parent. The other branches build a fresh context.
 * MANDATORY and NEVER throw SystemException when the parent's transaction state is the wrong one.
 * USER_TRANSACTION, NOT_SUPPORTED, SUPPORTS and NEVER reject a non-null synchronization.
 */
package sba.common.resource;

import javax.transaction.TransactionRequiredException;

import sba.common.exc.SystemException;

/**
 * The package-private constructor and abstract method mean only this package can subclass it, as
 * the constants below do.
 */
public abstract class TransAttribute
{

  public static final TransAttribute USER_TRANSACTION = new TransAttribute()
                                                        {
                                                          // Ignores the parent and always builds a new context
                                                          // with flags (true, false, false) and no
                                                          // synchronization; ServiceContext.openServiceContext
                                                          // uses this attribute.
                                                          UnmanagedServiceContext newServiceContext(UnmanagedServiceContext parentCtx, TransactionSynchronization transSync)
                                                          {
                                                            requireNoTransSync(transSync);
                                                            return new UnmanagedServiceContext(true, false, false, null);
                                                          }
                                                        };
  public static final TransAttribute NOT_SUPPORTED = new TransAttribute()
                                                     {
                                                       UnmanagedServiceContext newServiceContext(UnmanagedServiceContext parentCtx, TransactionSynchronization transSync)
                                                       {
                                                         requireNoTransSync(transSync);
                                                         // This is the same fresh context that SUPPORTS and
                                                         // NEVER build when no transactional parent applies,
                                                         // but here the parent is never consulted.
                                                         return new UnmanagedServiceContext(false, false, true, null);
                                                       }
                                                     };
  public static final TransAttribute REQUIRED = new TransAttribute()
                                                {
                                                  UnmanagedServiceContext newServiceContext(UnmanagedServiceContext parentCtx, TransactionSynchronization transSync)
                                                  {
                                                    UnmanagedServiceContext ctx = null;
                                                    // Example: calling _openServiceContext(REQUIRED,
                                                    // sync) on an empty stack gives parentCtx null, so
                                                    // the else branch builds a fresh context that
                                                    // receives sync.
                                                    if (parentCtx!=null && parentCtx.hasTransactionContext())
                                                    {
                                                      // Reuse the parent's transaction context
                                                      ctx = (UnmanagedServiceContext) parentCtx.clone();
                                                      // The clone's connection map is the parent's, so
                                                      // connections it opens join the parent's map and its
                                                      // own close leaves them open; transSync is not
                                                      // passed on in this branch.
                                                      ctx.init(false, true, false, null);
                                                    }
                                                    else
                                                    {
                                                      // These are the same arguments REQUIRES_NEW always
                                                      // uses.
                                                      ctx = new UnmanagedServiceContext(false, true, true, transSync);
                                                    }

                                                    return ctx;
                                                  }
                                                };
  public static final TransAttribute SUPPORTS = new TransAttribute()
                                                {
                                                  UnmanagedServiceContext newServiceContext(UnmanagedServiceContext parentCtx, TransactionSynchronization transSync)
                                                  {
                                                    requireNoTransSync(transSync);
                                                    UnmanagedServiceContext ctx = null;
                                                    if (parentCtx!=null && parentCtx.hasTransactionContext())
                                                    {
                                                      // Reuse the parent's transaction context
                                                      ctx = (UnmanagedServiceContext) parentCtx.clone();
                                                      // This differs from REQUIRED's clone only in the
                                                      // second init argument.
                                                      ctx.init(false, false, false, null);
                                                    }
                                                    else
                                                    {
                                                      ctx = new UnmanagedServiceContext(false, false, true, null);
                                                    }

                                                    return ctx;
                                                  }
                                                };
  public static final TransAttribute REQUIRES_NEW = new TransAttribute()
                                                    {
                                                      UnmanagedServiceContext newServiceContext(UnmanagedServiceContext parentCtx, TransactionSynchronization transSync)
                                                      {
                                                        // Builds a new context whatever the parent, so none
                                                        // of the parent's connection map is shared and
                                                        // transSync is always passed in.
                                                        return new UnmanagedServiceContext(false, true, true, transSync);
                                                      }
                                                    };
  public static final TransAttribute MANDATORY = new TransAttribute()
                                                 {
                                                   UnmanagedServiceContext newServiceContext(UnmanagedServiceContext parentCtx, TransactionSynchronization transSync)
                                                   {
                                                     // A null parent or one without a transaction falls
                                                     // through to the throw; a transactional parent is
                                                     // cloned and initialised exactly as REQUIRED does
                                                     // it.
                                                     if (parentCtx!=null && parentCtx.hasTransactionContext())
                                                     {
                                                       // Reuse the parent's transaction context
                                                       UnmanagedServiceContext ctx = (UnmanagedServiceContext) parentCtx.clone();
                                                       ctx.init(false, true, false, null);
                                                       return ctx;
                                                     }

                                                     // The SystemException carries a
                                                     // javax.transaction.TransactionRequiredException as
                                                     // its cause.
                                                     throw new SystemException(new TransactionRequiredException("EJB 2.0: $17.6.2.5 (pp 359)"));
                                                   }
                                                 };
  public static final TransAttribute NEVER = new TransAttribute()
                                             {
                                               UnmanagedServiceContext newServiceContext(UnmanagedServiceContext parentCtx, TransactionSynchronization transSync)
                                               {
                                                 requireNoTransSync(transSync);
                                                 // Throws only when a transactional parent exists;
                                                 // otherwise, including when there is no parent, it
                                                 // builds the same fresh context as NOT_SUPPORTED.
                                                 if (parentCtx!=null && parentCtx.hasTransactionContext())
                                                   throw new SystemException("EJB 2.0: $17.6.2.6 (pp 359)");

                                                 return new UnmanagedServiceContext(false, false, true, null);
                                               }
                                             };


//
// Basics behavior
//

  abstract UnmanagedServiceContext newServiceContext(UnmanagedServiceContext parentCtx, TransactionSynchronization transSync);


//
// Initialization
//

  TransAttribute()
  {
  }


//
// Auxiliary behavior
//

  final static void requireNoTransSync(TransactionSynchronization transSync)
  {
    // Only null passes, so a non-null synchronization makes the calling attribute throw before any
    // context is built.
    if (transSync != null)
      throw new SystemException("EJB 2.0: $17.4.1 (pp. 352)");
  }

}

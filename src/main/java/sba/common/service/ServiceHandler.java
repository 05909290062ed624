package sba.common.service;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.DataIteratorContainer;
import sba.common.dao.EmptyDataIterator;
import sba.common.exc.ApplicationException;
import sba.common.exc.ExceptionLogger;
import sba.common.exc.LoggableException;
import sba.common.exc.SystemException;
import sba.common.factory.FactoryException;
import sba.common.factory.FactoryUtil;
import sba.common.logging.LoggerUtil;
import sba.common.resource.TransactionRolledbackException;
import sba.common.resource.TransactionSynchronization;
import sba.common.util.ClassUtil;
import sba.common.util.StringUtil;
import sba.common.util.StrongReferences;

/**
 * Implements common functionality to service dynamic proxies of particular
 * service interface.
 *
 */
public abstract class ServiceHandler
  implements InvocationHandler, Serializable {

  // Referencing class used internally only.
  public static final Object _INTERNAL_USAGE = StrongReferences.class;

  /**
   * Stays null until create() succeeds; the close, getTransSync and getServicePassivation paths
   * all handle that.
   */
  private Object m_implementor = null;
  private static final Logger sm_logger =
    LoggerUtil.getLogger(ServiceHandler.class);

  //---------------------------------------------------------------------------
  // Invocation handler

  /**
   * This is the beating heart of <code>ServiceHandler</code>.
   *
   * @param proxy the proxy instance on which the interface (the interface of
   * the service to which this service handler is attached) method was invoked.
   * Should be replaced by a constructed instance of the implemented class if
   * <code>method</code> is <code>null</code>.
   * @param method the interface (the interface of the service to which this
   * service handler is attached) method invoked on the proxy instance. May be
   *  <code>null</code> (meaning to execute a "constructor" on
   *  <code>proxy</code> with arguments <code>args</code>).
   * @param args The arguments passed to <code>method</code>. May be
   * <code>null</code>.
   * @return return value from the service implementation (may be <code>null</code>).
   * @throws Exception general exception (any of the <code>Exception</code>
   * exceptions declared by the <code>Service</code> interface methods, any of
   *  their subclasses or one of <code>RuntimeException, SystemException</code>).
   */
  public final Object invoke(Object proxy, Method method, Object[] args)
      throws Exception {
    // Handle null args specially.
    if(args == null) {
      // Normalizing here lets the close check and logging use args.length with no null tests.
      args = ClassUtil.EMPTY_VALUES;
    }
    // See if the method is to close the service.
    final boolean closeMethod = 
      (args.length == 0
      && method != null
      && method.getName().equals("close"));
    Object returnValue = null;
    Exception raisedException = null;
    boolean openedServiceContext = false;
    long time = 0;
    // Run method
    try {
      // Opened before the call; the flag below ensures the context is closed only if opening
      // succeeded.
      openServiceContext(method);
      openedServiceContext = true;
      if (sm_logger.isLoggable(Level.FINE)) {
        // Start time is taken only when FINE logging is on, since elapsed time is used only for
        // logging.
        time = System.currentTimeMillis();
      }
      // A Class proxy marks the construction path called from init(), where method is null; any
      // other proxy is an interface call.
      if (proxy instanceof Class) {
        // Construct the implementation instance.
        create((Class)proxy, args);
      }
      else
      {
        // Exceptions from the implementor arrive wrapped in InvocationTargetException;
        // getSystemException unwraps them.
        returnValue = method.invoke(m_implementor, args);
        // Return data iterator if the method did.
        if (returnValue instanceof DataIterator) {
          DataIterator dataIterator = (DataIterator)returnValue;
          // A non-empty iterator is registered with a manager created on demand; an exhausted one
          // becomes the shared empty iterator, so it needs no manager entry.
          returnValue =
            dataIterator.hasNext()?
              getDataIteratorsManager(true).register(dataIterator) :
              EmptyDataIterator.getInstance();
        }
        else if (returnValue instanceof DataIteratorContainer) {
          // Container iterators are registered and replaced in place.
          registerDataIterators((DataIteratorContainer)returnValue, args);
        }
      }
      if (sm_logger.isLoggable(Level.FINE)) {
        time = System.currentTimeMillis() - time;
        logReturn(Level.FINE, proxy, method, args, returnValue, time);
      }
    }
    catch(Throwable exc) {
      // Application and system exceptions pass through as they are; an Error is logged and
      // propagates straight out of invoke, skipping the context close below.
      raisedException = getSystemException(exc);
      if (sm_logger.isLoggable(Level.FINE)) {
        // time is still 0 when the context could not be opened
        time = (time == 0) ? 0 : System.currentTimeMillis() - time;
        logReturn(Level.FINE, proxy, method, args, raisedException.toString(),
          time);
      }
    }

    // Close the service and cleanup if needed: a system failure discards the implementor
    boolean raisedSysExc =
      raisedException != null && !(raisedException instanceof ApplicationException);
    if(closeMethod || raisedSysExc) {
      // A close call has already run the implementor's close() reflectively, so doClose is false
      // then and only the iterators are cleaned up.
      boolean doClose = openedServiceContext && !closeMethod;
      raisedException = prepareToBeDiscarded(doClose, raisedException);
    }
    if(openedServiceContext) {
      try {
        // Only non-application exceptions count as system failures for the context being closed.
        raisedSysExc =
          raisedException != null
            && !(raisedException instanceof ApplicationException);
        closeServiceContext(raisedSysExc);
      }
      catch(TransactionRolledbackException  exc) {
        // The rollback takes the earlier exception as its cause and replaces it as the one
        // reported.
        raisedException = (Exception)exc.initCause(raisedException);
      }
      catch(Throwable exc) {
        // The first exception wins; a later failure is only logged.
        if(raisedException == null) {
          raisedException = getSystemException(exc);
        }
        else {
          logNonLoggableException(exc);
        }
      }
    }
    // A failure of the call, of its cleanup or of closing its context (a commit, say) is thrown in
    // place of the return value.
    if(raisedException != null) {
      throw raisedException;
    }
    return returnValue;
  }

  //---------------------------------------------------------------------------
  // Others

  /**
   * Gets <code>TransactionSynchronization</code> object which the implementation
   * object is attached to.
   *
   * @return <code>TransactionSynchronization</code> object which the
   * implementation object is attached to (<code>null</code>, if none).
   */
  public TransactionSynchronization getTransSync() {
    // Null when no implementor was constructed or it does not implement the interface.
    return
      m_implementor instanceof TransactionSynchronization?
        (TransactionSynchronization)m_implementor : null;
  }

  /**
   * Gets <code>ServicePassivation</code> object which the implementation
   * object is attached to.
   *
   * @return <code>ServicePassivation</code> object which the
   * implementation object is attached to (<code>null</code>, if none).
   */
  public ServicePassivation getServicePassivation() {
    return
      m_implementor instanceof ServicePassivation?
        (ServicePassivation)m_implementor : null;
  }

  // Gets system exception by method exception.
  public static Exception getSystemException(Throwable methodExc) {
    try {
      // Unwrap once so the target's real exception type is classified.
      if(methodExc instanceof InvocationTargetException) {
        methodExc = ((InvocationTargetException)methodExc).getTargetException();
      }
      // Rethrowing lets the catch clauses dispatch on the type.
      throw methodExc;
    }
    catch(ApplicationException exc) {
      return exc;
    }
    catch(SystemException exc) {
      return exc;
    }
    catch(Error exc) {
      // Errors are logged and propagated unchanged, never wrapped.
      ExceptionLogger.getInstance().log(exc);
      throw exc;
    }
    catch(Throwable exc) {
      // Checked and other unchecked exceptions are wrapped in a SystemException.
      return new SystemException(exc);
    }
  }

  //---------------------------------------------------------------------------

  // Non-public constructor.
  protected ServiceHandler() {}

  // Invokes service initialization method.
  protected void init(Class serviceInterfaceClass, Object[] initArgs)
      throws ApplicationException {
    try
    {
      // Passing the Class with a null method selects the construction path of invoke.
      invoke(serviceInterfaceClass, null, initArgs);
    }
    // Error handling at this level is not applicable to 1. ApplicationException
    // by contract; 2. previous unexpected System/Error exceptions.
    catch(ApplicationException exc) {
      throw exc;
    }
    catch(SystemException exc) {
      throw exc;
    }
    catch(Error exc) {
      throw exc;
    }
    catch(Throwable exc) {
      throw new SystemException(exc);
    }
  }

  protected abstract void openServiceContext(Method method);

  protected abstract void closeServiceContext(boolean raisedSysExc);

  // Gets <code>DataIteratorManager</code> (creates one if missing if "create"
  // is <code>true</code>).
  protected abstract DataIteratorsManager getDataIteratorsManager(boolean create);

  // 'container' must be non-null
  private void registerDataIterators(DataIteratorContainer container, Object[] args)
      throws DaoException {
    DataIterator[] iterators = container.getDataIterators();
    if(iterators != null && iterators.length > 0) {
      boolean setDataIterators = false;
      for(int i = 0; i < iterators.length; i++) {
        DataIterator dataIterator = iterators[i];
        if(dataIterator != null) {
          DataIterator registeredDataIterator =
            dataIterator.hasNext()?
              getDataIteratorsManager(true).register(iterators[i]) :
              EmptyDataIterator.getInstance();
          if(dataIterator != registeredDataIterator) {
            setDataIterators = true;
            iterators[i] = registeredDataIterator;
          }
        }
      }
      if(setDataIterators) {
        container.setDataIterators(iterators);
      }
    }
  }

  // Constructs implementor instance.
  private void create(Class serviceInterfaceClass, Object[] initArgs)
      throws Throwable {
    // The implementor is named after the interface plus "Impl", e.g. a.b.TimeService gives
    // a.b.TimeServiceImpl.
    String implementorName =
      StringUtil.concat(serviceInterfaceClass.getName(), "Impl");
    try
    {
      m_implementor =
        FactoryUtil.getInstance(Service.class, serviceInterfaceClass,
        implementorName, initArgs);
    }
    catch(FactoryException exc) {
      // The factory's cause is thrown instead, so callers see the implementor's own exception.
      Throwable cause = exc.getCause();
      if(cause != null) {
        throw cause;
      }
      else {
        throw exc;
      }
    }
  }

  /**
   * Returns the exception to report: the given one if any, else the first failure from close or
   * cleanup.
   */
  private Exception prepareToBeDiscarded(boolean doClose,
      Exception raisedException) {
    if(doClose) {
      try {
        Service service = (Service)m_implementor;
        if(service != null) {
          service.close();
        }
      }
      catch(Throwable exc) {
        if(raisedException == null) {
          raisedException = getSystemException(exc);
        }
        else {
          logNonLoggableException(exc);
        }
      }
    }
    try {
      // Cleanup runs even if close failed.
      cleanup();
    }
    catch(Throwable exc) {
      if(raisedException == null) {
        raisedException = getSystemException(exc);
      }
      else {
        logNonLoggableException(exc);
      }
    }
    return raisedException;
  }

  private void cleanup() {
    // Passing false avoids creating a manager just to close it.
    DataIteratorsManager iteratorsManager = getDataIteratorsManager(false);
    if(iteratorsManager != null) {
      iteratorsManager.close();
    }
  }

  private void logReturn(Level level, Object proxy, Method method,
      Object[] args, Object returnValue, long elapsedMillis) {
    // Logging must not affect the call, so any failure here is ignored.
    try {
      StringBuffer sb = new StringBuffer(200);
      sb.append("Returning from ");
      if(method == null) {
        // !!! Expecting non-interface proxy (Class instance).
        sb.append("constructor/factory-method ");
        sb.append(((Class)proxy).getName());
      }
      else {
        // !!! Expecting Service subclass (implements non-empty interface).
        sb.append("method ");
        sb.append(m_implementor.getClass().getName());
        sb.append('.');
        sb.append(method.getName());
      }
      sb.append('(');
      if(args != null && args.length != 0) {
        ClassUtil.appendArguments(sb, args);
      }
      sb.append(')');
      if(method != null) {
        sb.append(" => ");
        sb.append(returnValue);
      }
      sb.append(" (");
      sb.append(elapsedMillis);
      sb.append(" msec)");
      sm_logger.log(level, sb.toString());
    }
    catch(Throwable ignore) {}
  }

  /**
   * LoggableException instances are not logged here, so only other types are written.
   */
  private static void logNonLoggableException(Throwable exc) {
    if(!(exc instanceof LoggableException)) {
      ExceptionLogger.getInstance().log(exc);
    }
  }
}

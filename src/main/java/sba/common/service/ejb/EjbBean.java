package sba.common.service.ejb;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import sba.common.dao.DaoException;
import sba.common.exc.ApplicationException;
import sba.common.exc.ExceptionLogger;
import sba.common.exc.SystemException;
import sba.common.resource.TransactionSynchronization;
import sba.common.service.DataIteratorsManager;
import sba.common.service.NonPaginatedDataIteratorsManager;
import sba.common.util.ClassUtil;
import sba.common.util.PassivableWrapper;
import sba.common.util.StrongReferences;
import sba.common.util.SystemFlags;

/**
 * This is User's bean cooperating with <code>EjbRemote</code> remote interface
 * implemented by generated EJB wrapper.
 * <p>
 * This class must be subclassed to get a bean pointing to user's implementation
 * and interfaces of particular "service". The subclass must define abstract
 * methods as declared below.
 */
public abstract class EjbBean implements SessionBean {

  /**
   * Transient; ejbActivate restores it from the shared per-class map through init().
   */
  private transient EjbInfo m_ejbInfo;
  private ManagedServiceHandler m_serviceHandler;
  /**
   * Wrapped so the manager is passivated and activated along with the bean.
   */
  private PassivableWrapper m_iteratorsManager;
  private SessionContext m_context;

  //---------------------------------------------------------------------------
  // Session bean

  public void setSessionContext(SessionContext context) {
    m_context = context;
  }

  public void ejbPassivate() {
    Throwable thrownExc = null;
    try {
      // A failure in the user hook does not stop iterator passivation; the first exception is
      // reported.
      if(m_serviceHandler.getServicePassivation() != null) {
        m_serviceHandler.getServicePassivation().passivate();
      }
    } catch (Throwable exc) {
      thrownExc = exc;
    }
    try {
      // An unused or empty manager is dropped instead of passivated.
      if(m_iteratorsManager != null && getDataIteratorsManager(false).size() > 0) {
        m_iteratorsManager.passivate();
      } else {
        m_iteratorsManager = null;
      }
    } catch (Throwable exc) {
      if(thrownExc == null) {
        thrownExc = exc;
      }
    }
    if(thrownExc != null) {
      // _getSystemException also closes any open iterators.
      throw _getSystemException(thrownExc);
    }
  }

  public void ejbActivate() {
    Throwable thrownExc = null;
    try {
      // Order matters: bean info and handler must be restored before the user activate hook runs.
      init();
      m_serviceHandler.init(this);
      if(m_iteratorsManager != null) {
        m_iteratorsManager.activate();
      }
    } catch (Throwable exc) {
      thrownExc = exc;
    }
    try {
      if(m_serviceHandler.getServicePassivation() != null) {
        m_serviceHandler.getServicePassivation().activate();
      }
    } catch (Throwable exc) {
      if(thrownExc == null) {
        thrownExc = exc;
      }
    }
    if(thrownExc != null) {
      throw _getSystemException(thrownExc);
    }
  }

  public void ejbRemove() {
    try {
      close();
    }
    catch (Throwable exc) {
      throw _getSystemException(exc);
    }
  }

  //---------------------------------------------------------------------------
  // Methods to be called by generated wrapper

  public Object _getNextDataIteratorPage(int iteratorId) throws DaoException {
    try {
      // This cast holds only for remote beans; for a local bean the ClassCastException is reported
      // as a system exception.
      PaginatedDataIteratorsManager iteratorsManager =
        (PaginatedDataIteratorsManager)getDataIteratorsManager(true);
      return iteratorsManager.getNextPage(iteratorId);
    } catch(DaoException exc) {
      throw exc;
    } catch(Throwable exc) {
      throw _getSystemException(exc);
    }
  }

  public void _closeDataIterator(int iteratorId) {
    try {
      PaginatedDataIteratorsManager iteratorsManager =
        (PaginatedDataIteratorsManager)getDataIteratorsManager(true);
      iteratorsManager.close(iteratorId);
    } catch(Throwable exc) {
      throw _getSystemException(exc);
    }
  }

  //---------------------------------------------------------------------------

  // Non-public constructor.
  protected EjbBean() {}

  // User-defined cleanup method.
  protected abstract Object close() throws Exception;

  // Gets user-defined service (!) interface.
  protected abstract Class _getServiceInterface();

  // Executes the following initializing bean steps:
  // 1. user-defined (constructor) initialization
  // 2. service handler creating and initialization
  protected final void _doEjbCreate(Object[] initArgs)
      throws ApplicationException {
    // Runs first, so m_ejbInfo is set before the handler that receives this bean is constructed.
    init();
    m_serviceHandler = new ManagedServiceHandler(_getServiceInterface(),
      initArgs, this);
  }

  // Invokes user-defined EJB method. Argument "methodIndex" indexes the
  // canonically sorted methods of the service (!) interface; "args" are
  // passed to the service handler.
  protected final Object _invoke(int methodIndex, Object[] args)
      throws ApplicationException {
    try
    {
      // A null proxy selects the interface-call path of invoke; methodIndex must lie within the
      // sorted method array.
      return m_serviceHandler.invoke(null, m_ejbInfo.m_methods[methodIndex],
        args);
    }
    catch(ApplicationException exc) {
      throw exc;
    }
    catch(Error exc) {
      throw exc;
    }
    catch(Throwable exc) {
      // Anything else is rethrown as unchecked through this cast.
      throw (RuntimeException)exc;
    }
  }

  // Gets system exception from the "throwable". NOTE: any of system exceptions
  // is runtime exception (but not vice-versa).
  protected final SystemException _getSystemException(Throwable exc) {
    // Every conversion closes the iterators first, so a failed bean leaves none open.
    cleanup();
    SystemException ret = null;
    if(exc instanceof SystemException) {
      ret = (SystemException)exc;
    }
    else {
      ret = new SystemException(exc);
    }
    return ret;
  }

  // Gets EJB transaction-synchronization object.
  protected final TransactionSynchronization _getTransSync() {
    return m_serviceHandler.getTransSync();
  }

  //---------------------------------------------------------------------------

  SessionContext getSessionContext() {
    return m_context;
  }

  DataIteratorsManager getDataIteratorsManager(boolean create) {
    if(m_iteratorsManager == null && create) {
      DataIteratorsManager iteratorsManager;
      // Remote beans hand iterator results to the client page by page; local beans get them
      // unpaged.
      if(m_ejbInfo.m_remote) {
        iteratorsManager = new PaginatedDataIteratorsManager(m_ejbInfo.m_stateful);
      } else {
        iteratorsManager = new NonPaginatedDataIteratorsManager();
      }
      m_iteratorsManager = new PassivableWrapper(iteratorsManager);
    }
    return (m_iteratorsManager == null)? null :
      (DataIteratorsManager)m_iteratorsManager.get();
  }

  private void cleanup() {
    try {
      DataIteratorsManager iteratorsManager = getDataIteratorsManager(false);
      if(iteratorsManager != null) {
        iteratorsManager.close();
      }
    } catch (SystemException exc) {
      // ignored
    } catch (Throwable exc) {
      ExceptionLogger.getInstance().log(exc);
    }
  }

  private void init() {
    String ejbClass = getClass().getName();
    // The map allows lock-free reads; the lock only ensures each bean class's info is computed
    // once.
    m_ejbInfo = (EjbInfo)sm_ejbInfoMap.get(ejbClass);
    if(m_ejbInfo == null) {
      synchronized(sm_ejbInfoMap) {
        m_ejbInfo = (EjbInfo)sm_ejbInfoMap.get(ejbClass);
        if(m_ejbInfo == null) {
          // The first bean class initialized in this JVM marks the process as server side.
          if(sm_ejbInfoMap.isEmpty()) {
            System.setProperty(SystemFlags.SERVER_SIDE_PROPERTY, "true");
          }
          m_ejbInfo = getEjbInfo();
          sm_ejbInfoMap.put(ejbClass, m_ejbInfo);
        }
      }
    }
  }

  private EjbInfo getEjbInfo() {
    Class ejbClass = getClass();
    EjbInfo ejbInfo = new EjbInfo();
    ejbInfo.m_methods = _getServiceInterface().getMethods();
    // Sorted canonically, so a given methodIndex selects the same method every time.
    ClassUtil.sortCannonically(ejbInfo.m_methods);
    try {
      // Without a remote view, getEJBObject throws IllegalStateException, which is handled below.
      ejbInfo.m_stateful =
        !m_context.getEJBObject().getEJBHome().getEJBMetaData().isStatelessSession();
      ejbInfo.m_remote = Boolean.TRUE;
    }
    // IllegalStateException signals that the bean is used without remoting.
    catch(IllegalStateException ignore) {
      ejbInfo.m_stateful = null; // undefined
      ejbInfo.m_remote = Boolean.FALSE;
    }
    catch(RemoteException exc) {
      throw new SystemException(exc);
    }
    // Prevent ejbClass instance from being garbage collected (to be long-living
    // and provide access to its static fields).
    StrongReferences.add(ejbClass);
    return ejbInfo;
  }

  private static final class EjbInfo {
    Method[] m_methods;
    Boolean m_remote; // Boolean -> tertiary state: null -> undefined
    Boolean m_stateful; // Boolean -> tertiary state: null -> undefined
  }

  private static final Map sm_ejbInfoMap = new ConcurrentReaderHashMap();
}

package sba.common.service.ejb;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import sba.common.dao.DataIterator;
import sba.common.dao.DataIteratorContainer;
import sba.common.exc.ApplicationException;
import sba.common.exc.SystemException;
import sba.common.service.ServiceAuthenticationHandler;
import sba.common.service.ServiceHandler;
import sba.common.util.ClassUtil;

/**
 * Client side handler of a service reached through an EJB session bean: looks
 * up the home in JNDI, creates the bean with the init arguments and calls the
 * remote by method name. <code>close()</code> removes the bean.
 */
public final class EjbServiceHandler implements InvocationHandler, Serializable {

  /**
   * How the home of a service is looked up, as read from service.xml.
   */
  public static class LookupInfo implements Cloneable, Serializable {
    public int m_lookupAttempts = 1;
    public boolean m_contextCache;
    public boolean m_contextSingleAuth;
    public Hashtable m_jndiProps;
    public String m_jndiName;
    /**
     * The context kept when m_contextCache is set; dropped after a failed lookup.
     */
    private transient Context m_context;

    public Object clone() {
      try {
        LookupInfo lookupInfo = (LookupInfo)super.clone();
        if(m_jndiProps != null) {
          lookupInfo.m_jndiProps = (Hashtable)m_jndiProps.clone();
        }
        return lookupInfo;
      }
      catch(CloneNotSupportedException exc) {
        throw new SystemException(exc);
      }
    }

    static final long serialVersionUID = 1L;
  }

  public EjbServiceHandler(Class serviceInterface, Object[] initArgs,
      LookupInfo lookupInfo, ServiceAuthenticationHandler authHandler)
      throws ApplicationException {
    EJBHome home = (EJBHome)lookup(lookupInfo, authHandler);
    try {
      Method create = home.getClass().getMethod("create",
        ClassUtil.getParameterTypes(initArgs));
      m_ejbRemote = (EjbRemote)call(create, home,
        ClassUtil.getParameterValues(initArgs));
    }
    catch(NoSuchMethodException exc) {
      throw new SystemException(exc);
    }
  }

  public Object invoke(Object proxy, Method method, Object[] args)
      throws ApplicationException {
    if(method.getName().equals("close") && method.getParameterTypes().length == 0) {
      // Removing the bean runs its close() at the server.
      try {
        m_ejbRemote.remove();
      }
      catch(Exception exc) {
        throw getException(exc);
      }
      return null;
    }
    Object returnValue;
    try {
      returnValue = call(m_ejbRemote.getClass().getMethod(method.getName(),
        method.getParameterTypes()), m_ejbRemote, args);
    }
    catch(NoSuchMethodException exc) {
      throw new SystemException(exc);
    }
    // Returned iterators fetch their further pages from this bean.
    if(returnValue instanceof PaginatedDataIterator) {
      ((PaginatedDataIterator)returnValue).setEjbRemote(m_ejbRemote, true);
    }
    else if(returnValue instanceof DataIteratorContainer) {
      // The container sets their page readers (QueryResult.initPostDeserialization).
      DataIterator[] iterators = ((DataIteratorContainer)returnValue).getDataIterators();
      for(int i = 0; iterators != null && i < iterators.length; i++) {
        if(iterators[i] instanceof PaginatedDataIterator) {
          ((PaginatedDataIterator)iterators[i]).setEjbRemote(m_ejbRemote, false);
        }
      }
    }
    return returnValue;
  }

  //---------------------------------------------------------------------------

  private EjbRemote m_ejbRemote;

  static final long serialVersionUID = 1L;

  private static Object call(Method method, Object target, Object[] args)
      throws ApplicationException {
    try {
      return method.invoke(target, args);
    }
    catch(InvocationTargetException exc) {
      throw getException(exc.getTargetException());
    }
    catch(IllegalAccessException exc) {
      throw new SystemException(exc);
    }
  }

  /**
   * Application exceptions arrive as themselves; a RemoteException is
   * unwrapped as ElementsReader does, then classified as the service handler does.
   */
  private static ApplicationException getException(Throwable throwable) {
    if(throwable instanceof RemoteException && ((RemoteException)throwable).detail != null) {
      throwable = ((RemoteException)throwable).detail;
    }
    Exception exc = ServiceHandler.getSystemException(throwable);
    if(exc instanceof ApplicationException) {
      return (ApplicationException)exc;
    }
    throw (SystemException)exc;
  }

  /**
   * Tries the lookup as many times as m_lookupAttempts says.
   */
  private static Object lookup(LookupInfo lookupInfo,
      ServiceAuthenticationHandler authHandler) {
    NamingException lastExc = null;
    for(int i = 0; i < lookupInfo.m_lookupAttempts; i++) {
      try {
        return getContext(lookupInfo, authHandler).lookup(lookupInfo.m_jndiName);
      }
      catch(NamingException exc) {
        lastExc = exc;
        lookupInfo.m_context = null;
      }
    }
    throw new SystemException(lastExc);
  }

  /**
   * A cached context is shared by every caller of the interface; with
   * several principals only when m_contextSingleAuth allows it.
   */
  private static Context getContext(LookupInfo lookupInfo,
      ServiceAuthenticationHandler authHandler) throws NamingException {
    boolean cache = lookupInfo.m_contextCache
      && (authHandler == null || lookupInfo.m_contextSingleAuth);
    Context context = cache ? lookupInfo.m_context : null;
    if(context == null) {
      Hashtable env = (lookupInfo.m_jndiProps == null) ?
        new Hashtable() : (Hashtable)lookupInfo.m_jndiProps.clone();
      if(authHandler != null) {
        env.put(Context.SECURITY_PRINCIPAL, authHandler.getPrincipal());
        env.put(Context.SECURITY_CREDENTIALS, authHandler.getCredentials());
      }
      context = new InitialContext(env);
      if(cache) {
        lookupInfo.m_context = context;
      }
    }
    return context;
  }
}

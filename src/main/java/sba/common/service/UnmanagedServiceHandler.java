/*
 * Runs a service outside any container: the constructor's init call makes ServiceHandler build the
 * implementor, and every call opens a ServiceContext, whose transaction attribute depends on
 * whether a method is given, and closes it afterwards.
 */
package sba.common.service;

import java.lang.reflect.Method;

import sba.common.exc.ApplicationException;
import sba.common.resource.ServiceContext;
import sba.common.resource.TransAttribute;

final class UnmanagedServiceHandler extends ServiceHandler {
  private transient NonPaginatedDataIteratorsManager m_iteratorsManager;

  protected UnmanagedServiceHandler(Class serviceInterfaceClass, Object[] initArgs)
      throws ApplicationException {
    init(serviceInterfaceClass, initArgs);
  }

  protected void openServiceContext(Method method) {
    ServiceContext._openServiceContext(
      getTransAttribute(method), getTransSync());
  }

  protected void closeServiceContext(boolean raisedSysExc) {
    ServiceContext._closeServiceContext(raisedSysExc);
  }

  protected DataIteratorsManager getDataIteratorsManager(boolean create) {
    if(m_iteratorsManager == null && create) {
      m_iteratorsManager = new NonPaginatedDataIteratorsManager();
    }
    return m_iteratorsManager;
  }

  private TransAttribute getTransAttribute(Method method) {
    // A null method marks the construction call made by init, which runs without a transaction.
    if(method == null) {
      return TransAttribute.NOT_SUPPORTED;
    }
    else {
      return TransAttribute.USER_TRANSACTION;
    }
  }
}

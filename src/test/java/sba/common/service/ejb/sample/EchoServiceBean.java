/*
 * EJB bean that serves EchoService: each business method forwards to _invoke with the method's
 * index in EchoService's name-sorted method list (callerName 0, close 1, echo 2, fail 3, names 4).
 * The two ejbCreate overloads pass null or the prefix to _doEjbCreate, which match the
 * implementation's two constructors. A DaoException is rethrown as it is, and any other
 * ApplicationException is turned into a system exception.
 */
package sba.common.service.ejb.sample;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.exc.ApplicationException;
import sba.common.service.ejb.EjbBean;
import sba.common.service.sample.EchoService;

public class EchoServiceBean extends EjbBean {
  public void ejbCreate() {
    try {
      _doEjbCreate(null);
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  public void ejbCreate(String prefix) {
    try {
      _doEjbCreate(new Object[] {prefix});
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  public String callerName() {
    try {
      return (String) _invoke(0, null);
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  /**
   * close declares Exception, so its result and failures pass through without wrapping.
   */
  public Object close() throws Exception {
    return _invoke(1, null);
  }

  public String echo(String text) {
    try {
      return (String) _invoke(2, new Object[] {text});
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  public void fail(boolean application) throws DaoException {
    try {
      _invoke(3, new Object[] {Boolean.valueOf(application)});
    } catch (DaoException exc) {
      throw exc;
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  public DataIterator names(int fromId) throws DaoException {
    try {
      return (DataIterator) _invoke(4, new Object[] {Integer.valueOf(fromId)});
    } catch (DaoException exc) {
      throw exc;
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  protected Class _getServiceInterface() {
    return EchoService.class;
  }
}

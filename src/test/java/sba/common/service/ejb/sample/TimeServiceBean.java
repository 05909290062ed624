/*
 * Index 0 is close and 1 is currentTimeMillis. The invocation returns a boxed Long that is
 * unwrapped to a long, and ApplicationException becomes a system exception.
 */
package sba.common.service.ejb.sample;

import sba.common.exc.ApplicationException;
import sba.common.service.base.TimeService;
import sba.common.service.ejb.EjbBean;

/** The bean a user's generated wrapper gives TimeService: methods by canonical index. */
public class TimeServiceBean extends EjbBean {
  public void ejbCreate() {
    try {
      _doEjbCreate(null);
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  public Object close() throws Exception {
    return _invoke(0, null);
  }

  public long currentTimeMillis() {
    try {
      return ((Long) _invoke(1, null)).longValue();
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  protected Class _getServiceInterface() {
    return TimeService.class;
  }
}

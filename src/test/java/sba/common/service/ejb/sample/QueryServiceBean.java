/*
 * EJB bean for QueryService, forwarding by name-sorted index: close is 0, getGroup 1,
 * getQueryResult 2. No business method declares a checked exception, so every ApplicationException
 * becomes a system exception through _getSystemException.
 */
package sba.common.service.ejb.sample;

import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.exc.ApplicationException;
import sba.common.service.base.QueryService;
import sba.common.service.ejb.EjbBean;

public class QueryServiceBean extends EjbBean {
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

  public Group getGroup() {
    try {
      return (Group) _invoke(1, null);
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  public QueryResult getQueryResult(Query query) {
    try {
      return (QueryResult) _invoke(2, new Object[] {query});
    } catch (ApplicationException exc) {
      throw _getSystemException(exc);
    }
  }

  protected Class _getServiceInterface() {
    return QueryService.class;
  }
}

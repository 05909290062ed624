/*
 * Remote view of the query bean, with RemoteException added to each business method.
 */
package sba.common.service.ejb.sample;

import java.rmi.RemoteException;

import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.service.ejb.EjbRemote;

public interface QueryServiceRemote extends EjbRemote {
  Group getGroup() throws RemoteException;

  QueryResult getQueryResult(Query query) throws RemoteException;
}

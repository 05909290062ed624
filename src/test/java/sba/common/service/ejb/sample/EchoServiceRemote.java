/*
 * Remote view clients call: EchoService's business methods with RemoteException added, and
 * DaoException kept where the service declares it.
 */
package sba.common.service.ejb.sample;

import java.rmi.RemoteException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.service.ejb.EjbRemote;

public interface EchoServiceRemote extends EjbRemote {
  String callerName() throws RemoteException;

  String echo(String text) throws RemoteException;

  void fail(boolean application) throws DaoException, RemoteException;

  DataIterator names(int fromId) throws DaoException, RemoteException;
}

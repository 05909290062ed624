package sba.common.service.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import sba.common.dao.DaoException;

/**
 * The client pulls iterator pages and closes iterators by id through this interface.
 */
public interface EjbRemote extends EJBObject
                                    {
// !!! RemoteException is thrown by EJB stub/proxy. DaoException is thrown by
// the enclosing EJB bean (if any dao-related exception occured).

  public Object _getNextDataIteratorPage(int iteratorId) 
    throws RemoteException, DaoException;

  public void _closeDataIterator(int iteratorId) throws RemoteException;
}

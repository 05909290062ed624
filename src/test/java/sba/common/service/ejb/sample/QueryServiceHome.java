/*
 * Home that creates query beans; it takes no creation arguments.
 */
package sba.common.service.ejb.sample;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface QueryServiceHome extends EJBHome {
  QueryServiceRemote create() throws CreateException, RemoteException;
}

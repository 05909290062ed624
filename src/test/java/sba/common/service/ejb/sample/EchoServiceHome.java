/*
 * Home the container uses to create echo beans, with or without the prefix argument.
 */
package sba.common.service.ejb.sample;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EchoServiceHome extends EJBHome {
  EchoServiceRemote create() throws CreateException, RemoteException;

  EchoServiceRemote create(String prefix) throws CreateException, RemoteException;
}

/*
 * Remote view of the time bean's single business method.
 */
package sba.common.service.ejb.sample;

import java.rmi.RemoteException;

import sba.common.service.ejb.EjbRemote;

public interface TimeServiceRemote extends EjbRemote {
  long currentTimeMillis() throws RemoteException;
}

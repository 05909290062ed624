package sba.common.service.ejb.sample;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** The home a user's generated wrapper gives TimeService. */
public interface TimeServiceHome extends EJBHome {
  TimeServiceRemote create() throws CreateException, RemoteException;
}

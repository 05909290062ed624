/*
 * Sample service contract the EJB tests call remotely. Sorting its methods by name, together with
 * the inherited close, gives the indexes the echo bean uses.
 */
package sba.common.service.sample;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.service.Service;

public interface EchoService extends Service {
  String echo(String text);

  String callerName();

  void fail(boolean application) throws DaoException;

  DataIterator names(int fromId) throws DaoException;
}

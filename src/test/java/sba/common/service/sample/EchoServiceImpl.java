/*
 * Server-side implementation of the echo service: it echoes with a prefix, reports the caller,
 * fails on request, and returns a database iterator of names. Its static fields let tests see
 * server state after remote calls.
 */
package sba.common.service.sample;

import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.resource.ServiceContext;

public class EchoServiceImpl implements EchoService {
  private final String m_prefix;
  /**
   * Counts close calls across all instances; it is static so the test can read it after a remote
   * close.
   */
  public static int sm_closed;
  /**
   * Holds the iterator that names last returned, so the test can check it was closed on the server
   * side.
   */
  public static DataIterator sm_lastNames;

  public EchoServiceImpl() {
    this("");
  }

  public EchoServiceImpl(String prefix) {
    m_prefix = prefix;
  }

  public String echo(String text) {
    return m_prefix + text;
  }

  public String callerName() {
    // Reads the principal from the current ServiceContext, which is the one the client's
    // authentication handler supplied.
    return ServiceContext.getInstance().getCallerPrincipal().getName();
  }

  /**
   * true throws the declared checked DaoException; false throws an unchecked
   * IllegalStateException, which the client receives as the cause of a SystemException.
   */
  public void fail(boolean application) throws DaoException {
    if (application)
      throw new DaoException("expected");
    throw new IllegalStateException("expected");
  }

  public DataIterator names(int fromId) throws DaoException {
    // Rows with id at least fromId, ordered by id, each mapped to its first column as a String.
    return sm_lastNames = StatementProcessor.select(null, "SELECT name FROM account WHERE id >= ? ORDER BY id",
        new Object[] {Integer.valueOf(fromId)}, new RowMapper() {
          public Object map(ResultSet rs) throws SQLException {
            return rs.getString(1);
          }
        });
  }

  public void close() {
    sm_closed++;
  }
}

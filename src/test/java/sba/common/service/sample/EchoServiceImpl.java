package sba.common.service.sample;

import sba.common.dao.DaoException;

public class EchoServiceImpl implements EchoService {
  private final String m_prefix;
  private boolean m_closed;

  public EchoServiceImpl() {
    this("");
  }

  public EchoServiceImpl(String prefix) {
    m_prefix = prefix;
  }

  public String echo(String text) {
    return m_prefix + text;
  }

  public void fail(boolean application) throws DaoException {
    if (application)
      throw new DaoException("expected");
    throw new IllegalStateException("expected");
  }

  public boolean isClosed() {
    return m_closed;
  }

  public void close() {
    m_closed = true;
  }
}

package sba.common.service.base;

/**
 * Implementor of TimeService built by the service handler: the clock of the machine it runs on.
 */
public class TimeServiceImpl implements TimeService {
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public void close() {
  }
}

/*
 * Declares a service that reports a current time as milliseconds.
 */
package sba.common.service.base;

import sba.common.service.Service;

public interface TimeService extends Service {
  public long currentTimeMillis();
}

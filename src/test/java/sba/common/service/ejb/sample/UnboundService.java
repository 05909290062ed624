package sba.common.service.ejb.sample;

import sba.common.service.Service;

/** Listed in service.xml under a JNDI name that no bean has. */
public interface UnboundService extends Service {
}

/*
 * Tests ServiceFactory.getInstance with sample services built in the same process: constructor
 * arguments reach the implementor, close reaches it, and returned iterators stay usable after the
 * call. A DaoException from the implementor passes through as it is, while an unchecked failure is
 * wrapped in a SystemException and the implementor is closed, as the static sm_closed counter
 * shows. Asking for the bare Service interface fails with a SystemException whose cause names the
 * ServiceImpl class looked for.
 */
package sba.common.service;

import static org.junit.Assert.*;

import org.junit.Test;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.EmptyDataIterator;
import sba.common.exc.ApplicationException;
import sba.common.exc.SystemException;
import sba.common.service.base.TimeService;
import sba.common.service.sample.EchoService;
import sba.common.service.sample.EchoServiceImpl;

public class ServiceFactoryTest {
  @Test
  public void buildsTheImplementorInProcess() throws ApplicationException {
    // The Object array reaches the implementor, whose echo then prefixes its argument with "> ".
    EchoService service = (EchoService) ServiceFactory.getInstance(EchoService.class, new Object[] {"> "});
    assertEquals("> hi", service.echo("hi"));
    // sm_closed is a static count, so the test compares against its value before the call.
    int closed = EchoServiceImpl.sm_closed;
    service.close();
    assertEquals(closed + 1, EchoServiceImpl.sm_closed);

    TimeService time = (TimeService) ServiceFactory.getInstance(TimeService.class);
    long before = System.currentTimeMillis();
    long now = time.currentTimeMillis();
    // The service's time must fall between two local readings taken around the call.
    assertTrue(now >= before && now <= System.currentTimeMillis());
    time.close();
  }

  @Test
  public void exceptionsPassThroughOrBecomeSystemExceptions() throws ApplicationException {
    EchoService service = (EchoService) ServiceFactory.getInstance(EchoService.class);
    try {
      service.fail(true);
      fail();
    } catch (DaoException exc) {
      assertEquals("expected", exc.getMessage());
    }
    int closed = EchoServiceImpl.sm_closed;
    try {
      service.fail(false);
      fail();
    } catch (SystemException exc) {
      assertTrue(exc.getCause() instanceof IllegalStateException);
    }
    // a system failure discards the implementor
    assertEquals(closed + 1, EchoServiceImpl.sm_closed);
    try {
      ServiceFactory.getInstance(Service.class);
      fail();
    } catch (SystemException exc) {
      assertTrue(String.valueOf(exc.getCause()), String.valueOf(exc.getCause()).contains("sba.common.service.ServiceImpl"));
    }
  }

  @Test
  public void returnedIteratorKeepsItsRowsAfterTheCall() throws ApplicationException {
    EchoService service = (EchoService) ServiceFactory.getInstance(EchoService.class);
    DataIterator names = service.names(4);
    // A request for 99 gets the shared empty iterator instance.
    assertSame(EmptyDataIterator.getInstance(), service.names(99));
    StringBuffer sb = new StringBuffer();
    // The rows are read only after another call has been made, showing they outlive the call that
    // returned them.
    while (names.hasNext())
      sb.append(names.next()).append(';');
    assertEquals("Dario;Eva;", sb.toString());
    service.close();
  }
}

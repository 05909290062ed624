/*
 * Exercises services obtained from ServiceFactory that run as EJB beans: each test gets a client
 * proxy, calls it, and checks what comes back from the server-side implementation. Results and
 * failures travel through the bean layer: paged iterators, checked and runtime exceptions, caller
 * identity, query metadata and query results. The sample implementation's static fields let a test
 * look at server-side state after a remote call. Closing a service proxy ends its bean, and the
 * first test expects a runtime failure on any later call.
 */
package sba.common.service.ejb;

import static org.junit.Assert.*;

import java.io.StringWriter;

import javax.naming.NamingException;

import org.junit.Test;

import sba.common.dao.ArrayDataIterator;
import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.query.CsvWriter;
import sba.common.dao.query.Field;
import sba.common.dao.query.FieldOperator;
import sba.common.dao.query.FieldOrder;
import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.dao.query.Record;
import sba.common.dao.query.SimpleCondition;
import sba.common.exc.ApplicationException;
import sba.common.exc.SystemException;
import sba.common.service.ServiceAuthenticationHandler;
import sba.common.service.ServiceFactory;
import sba.common.service.base.QueryService;
import sba.common.service.base.TimeService;
import sba.common.service.ejb.sample.UnboundService;
import sba.common.service.sample.EchoService;
import sba.common.service.sample.EchoServiceImpl;

public class EjbServiceTest {
  @Test
  public void timeServiceThroughItsBean() throws ApplicationException {
    // The test expects the bean's time to lie between two local readings, so bean and test share
    // one clock here.
    TimeService time = (TimeService) ServiceFactory.getInstance(TimeService.class);
    long before = System.currentTimeMillis();
    long now = time.currentTimeMillis();
    assertTrue(now >= before && now <= System.currentTimeMillis());
    // After close, the same proxy must fail with a RuntimeException.
    time.close();
    try {
      time.currentTimeMillis();
      fail("the bean was not removed");
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void iteratorArrivesPageByPageAndExceptionsPassThrough() throws ApplicationException {
    // The constructor argument reaches the impl's prefix constructor through the bean's
    // ejbCreate(String).
    EchoService echo = (EchoService) ServiceFactory.getInstance(EchoService.class, new Object[] {"remote "});
    assertEquals("remote hi", echo.echo("hi"));
    DataIterator names = echo.names(1);
    assertTrue(names instanceof PaginatedDataIterator);
    // Of the five names with id from 1, the test expects two to be ready at once and the rest to
    // come in later pages.
    assertEquals(2, names.availableNext());
    StringBuffer sb = new StringBuffer();
    while (names.hasNext())
      sb.append(names.next()).append(';');
    // The quote and the comma in one name check that row values cross the bean boundary unchanged.
    assertEquals("Ana;Bruno \"B\", Jr;Carla;Dario;Eva;", sb.toString());

    // closed early, it is closed at the server too
    names = echo.names(1);
    // One row is read and then the iterator is closed. Both the client iterator and the server's
    // last iterator must then report no more rows.
    names.next();
    names.close();
    assertFalse(names.hasNext());
    assertFalse(EchoServiceImpl.sm_lastNames.hasNext());
    // This iterator is left open on purpose, so that closing the service has something to close.
    names = echo.names(1);
    names.next();

    // DaoException is an exception the method declares, so it reaches the caller as itself, with
    // its message.
    try {
      echo.fail(true);
      fail();
    } catch (DaoException exc) {
      assertEquals("expected", exc.getMessage());
    }
    // sm_closed is a static counter, so one client close must raise it by exactly one.
    int closed = EchoServiceImpl.sm_closed;
    echo.close();
    assertEquals(closed + 1, EchoServiceImpl.sm_closed);
    // closing the service closes the iterator it left open
    assertFalse(EchoServiceImpl.sm_lastNames.hasNext());

    // a runtime failure arrives as SystemException, and the container discards the bean
    echo = (EchoService) ServiceFactory.getInstance(EchoService.class);
    try {
      echo.fail(false);
      fail();
    } catch (SystemException exc) {
      assertTrue(String.valueOf(exc.getCause()), exc.getCause() instanceof IllegalStateException);
    }
  }

  @Test
  public void managerClosesTheIteratorsItDoesNotKeep() throws DaoException {
    // Built with true, this manager closes the iterator as soon as it is registered and keeps
    // none.
    PaginatedDataIteratorsManager manager = new PaginatedDataIteratorsManager(true);
    ArrayDataIterator rows = new ArrayDataIterator(new Object[] {"a"});
    manager.register(rows);
    assertTrue(rows.m_closed);
    assertEquals(0, manager.size());
    // an id no longer registered, as after its last page, closes nothing
    manager.close(7);
  }

  @Test
  public void principalAndCredentialsReachTheBean() throws ApplicationException {
    // The handler's principal and credentials go with the bean creation. callerName then returns
    // the principal the server sees.
    ServiceAuthenticationHandler ana = new ServiceAuthenticationHandler() {
      public Object getPrincipal() {
        return "ana";
      }

      public Object getCredentials() {
        return "secret";
      }
    };
    EchoService echo = (EchoService) ServiceFactory.getInstance(EchoService.class, ana);
    assertEquals("ana", echo.callerName());
    echo.close();
    try {
      // With wrong credentials the failure comes from getInstance itself, as a SystemException,
      // before any business call is made.
      ServiceFactory.getInstance(EchoService.class, new ServiceAuthenticationHandler() {
        public Object getPrincipal() {
          return "ana";
        }

        public Object getCredentials() {
          return "wrong";
        }
      });
      fail();
    } catch (SystemException expected) {
    }
  }

  @Test
  public void queryServiceThroughItsBean() throws Exception {
    QueryService service = (QueryService) ServiceFactory.getInstance(QueryService.class);
    Group group = service.getGroup();
    // The group's records keep their links after transfer: the subtype's supertype and the group
    // lookup both return the same instances.
    Record vehicle = group.getRecord("vehicle");
    assertEquals("Vehicle", vehicle.getDescription().getMessage());
    Record car = vehicle.getSubtypes()[0];
    assertSame(vehicle, car.getSupertype());
    assertSame(car, group.getRecord("car"));
    assertEquals("[id, kind, name, seats]", car.getRecordFields().keySet().toString());

    // product rows span several small pages, some split across two
    Record product = group.getRecord("product");
    Field[] fields = {product.getField("code"), product.getField("name"), product.getField("price"),
        product.getField("colour"), product.getField("released")};
    // Products whose code starts with P, ordered by code. The expected CSV lists P3, P2, P1, so
    // true gives descending order here.
    QueryResult result = service.getQueryResult(new Query(product, fields,
        new SimpleCondition(false, product.getField("code"), FieldOperator.STARTS_WITH, new Object[] {"P"}),
        new FieldOrder[] {new FieldOrder(fields[0], true)}, false));
    // Each result in this test is given its record this way before any row is read.
    result.initPostDeserialization(product);
    assertEquals(1, result.availableNext());
    StringWriter out = new StringWriter();
    CsvWriter csv = new CsvWriter(result, out);
    csv.setLineSeparator("\n");
    csv.write();
    // P3 has no price, and it is written as an empty field between commas.
    assertEquals("Code,Name,Price,Colour,Released\n"
        + "P3,Green pad,,Green,03/03/2026\n"
        + "P2,Blue_pen,2.25,Blue,01/06/2025\n"
        + "P1,Red 50% pen,1.50,Red,10/01/2026\n", out.toString());

    // A query on the supertype with no fields or condition. It returns rows of both subtypes, and
    // getUnionValue gives null for a field the row's subtype lacks, such as seats for a truck.
    result = service.getQueryResult(new Query(vehicle, null, null,
        new FieldOrder[] {new FieldOrder(vehicle.getField("id"), false)}, true));
    result.initPostDeserialization(vehicle);
    StringBuffer sb = new StringBuffer();
    while (result.hasNext()) {
      result.next();
      sb.append(result.getRecord().getId()).append(':').append(result.getValue("name")).append(':')
          .append(result.getUnionValue("seats")).append(':').append(result.getUnionValue("load")).append(';');
    }
    assertEquals("car:Sedan:5:null;truck:Hauler:null:12000;car:Coupe:2:null;", sb.toString());
    service.close();
  }

  @Test
  public void unboundNameFailsAfterItsAttempts() throws ApplicationException {
    try {
      // The interface's JNDI name has no bean, so the factory fails with a SystemException whose
      // cause is a NamingException.
      ServiceFactory.getInstance(UnboundService.class);
      fail();
    } catch (SystemException exc) {
      assertTrue(String.valueOf(exc.getCause()), exc.getCause() instanceof NamingException);
    }
  }
}

/*
 * Runs queries through the QueryService against the sample catalog and checks the rows that come
 * back. codes builds a query for product codes only, sorted by code, and joins them with spaces,
 * so each operator test reduces to comparing strings like "P1 P3". Other tests cover the group
 * tree and record metadata, polymorphic queries with per-subtype mappers, CSV and XML output, and
 * invalid queries, which surface as a SystemException whose cause holds the message. Each test
 * gets its own service from ServiceFactory and closes it at the end.
 */
package sba.common.service.base;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import sba.common.dao.DaoException;
import sba.common.dao.query.CompositeCondition;
import sba.common.dao.query.Condition;
import sba.common.dao.query.CsvWriter;
import sba.common.dao.query.EnumValue;
import sba.common.dao.query.Field;
import sba.common.dao.query.FieldOperator;
import sba.common.dao.query.FieldOrder;
import sba.common.dao.query.Group;
import sba.common.dao.query.LogicalOperator;
import sba.common.dao.query.PolymorphicQueryResultDataIterator;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.dao.query.QueryResultDataIterator;
import sba.common.dao.query.QueryResultMapper;
import sba.common.dao.query.Record;
import sba.common.dao.query.SimpleCondition;
import sba.common.dao.query.XmlWriter;
import sba.common.exc.ApplicationException;
import sba.common.exc.SystemException;
import sba.common.service.ServiceFactory;

public class QueryServiceTest {
  /**
   * A new service from the factory on each call; the caller closes it.
   */
  static QueryService service() throws ApplicationException {
    return (QueryService) ServiceFactory.getInstance(QueryService.class);
  }

  static SimpleCondition condition(Record record, String fieldId, FieldOperator operator, Object[] values) {
    // The leading false is the negation flag, the same one setNegated sets later.
    return new SimpleCondition(false, record.getField(fieldId), operator, values);
  }

  /** The codes of the products matching the condition, by code. */
  static String codes(QueryService service, Record product, Condition condition) throws DaoException {
    // FieldOrder with false sorts ascending, as "P1 P2 P3" shows; the codes are joined and the
    // trailing space trimmed.
    Field code = product.getField("code");
    QueryResult result = service.getQueryResult(new Query(product, new Field[] {code}, condition,
        new FieldOrder[] {new FieldOrder(code, false)}, false));
    StringBuffer sb = new StringBuffer();
    while (result.hasNext()) {
      // next() moves the result to the following row, which getValue then reads.
      result.next();
      sb.append(result.getValue("code")).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void groupTreeComesFromTheCatalog() throws ApplicationException {
    QueryService service = service();
    Group group = service.getGroup();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    group.list(new PrintStream(out, true));
    // One tab per level of nesting, groups in brackets and records bare; line separators are
    // turned into \n so the compare holds on any platform.
    assertEquals("[ Catalog ]\n\t[ Sales ]\n\t\tProduct\n\t[ Fleet ]\n\t\tCar\n\t\tTruck\n\t\tVehicle\n\t\tHandheld\n\t\tNotebook\n\t\tDevice\n",
        out.toString().replace(System.lineSeparator(), "\n"));
    Record vehicle = group.getRecord("vehicle");
    assertTrue(vehicle.isAbstract());
    // The first subtype listed is Car.
    Record car = vehicle.getSubtypes()[0];
    assertSame(vehicle, car.getSupertype());
    // A subtype's fields include the inherited id, kind and name ahead of its own seats.
    assertEquals("[id, kind, name, seats]", car.getRecordFields().keySet().toString());
    // Price carries two decimal places, as 1.50 in the XML test shows.
    assertEquals(2, group.getRecord("product").getField("price").getScale());
    service.close();
  }

  @Test
  public void plainQueryAppliesEachOperatorAndTheOrder() throws Exception {
    QueryService service = service();
    Record product = service.getGroup().getRecord("product");
    // colours[0] is Red and colours[2] Green, as the XML test shows; colours[1] is P2's colour.
    EnumValue[] colours = product.getField("colour").getEnumType().getValues();
    // the record's own where leaves P4 out
    assertEquals("P1 P2 P3", codes(service, product, null));
    assertEquals("P2", codes(service, product, condition(product, "name", FieldOperator.EQUAL, new Object[] {"Blue_pen"})));
    assertEquals("P1 P3", codes(service, product, condition(product, "colour", FieldOperator.NOT_EQUAL, new Object[] {colours[1]})));
    // 2.25 is P2's price, so LESS keeps P1 only, and P3 drops out of both checks because its price
    // is null.
    assertEquals("P1", codes(service, product, condition(product, "price", FieldOperator.LESS, new Object[] {new BigDecimal("2.25")})));
    assertEquals("P2", codes(service, product, condition(product, "price", FieldOperator.GREATER_OR_EQUAL, new Object[] {new BigDecimal("2.25")})));
    // P2 was released in 2025, outside these bounds.
    assertEquals("P1 P3", codes(service, product, condition(product, "released", FieldOperator.BETWEEN,
        new Object[] {new GregorianCalendar(2026, Calendar.JANUARY, 1), new GregorianCalendar(2026, Calendar.MARCH, 3)})));
    assertEquals("P2 P3", codes(service, product, condition(product, "colour", FieldOperator.IN, new Object[] {colours[1], colours[2]})));
    assertEquals("P3", codes(service, product, condition(product, "price", FieldOperator.IS_NULL, null)));
    // The % here and the _ below match literally, not as LIKE wildcards: "_" finds only P2, named
    // Blue_pen.
    assertEquals("P1", codes(service, product, condition(product, "name", FieldOperator.CONTAINS, new Object[] {"50%"})));
    assertEquals("P2", codes(service, product, condition(product, "name", FieldOperator.CONTAINS, new Object[] {"_"})));
    assertEquals("P2", codes(service, product, condition(product, "name", FieldOperator.STARTS_WITH, new Object[] {"Blue"})));
    assertEquals("P1 P2", codes(service, product, condition(product, "name", FieldOperator.ENDS_WITH, new Object[] {"pen"})));
    SimpleCondition notRed = condition(product, "colour", FieldOperator.EQUAL, new Object[] {colours[0]});
    notRed.setNegated(true);
    // EQUAL on Red, negated, leaves P2 and P3.
    assertEquals("P2 P3", codes(service, product, notRed));
    // Not red and price above 1: P3's null price fails the comparison, leaving P2.
    assertEquals("P2", codes(service, product, new CompositeCondition(false, LogicalOperator.AND, new Condition[] {
        notRed, condition(product, "price", FieldOperator.GREATER, new Object[] {BigDecimal.ONE})})));
    // true negates the OR: code P2 or codes up to P0 matches only P2, so the negation leaves P1
    // and P3.
    assertEquals("P1 P3", codes(service, product, new CompositeCondition(true, LogicalOperator.OR, new Condition[] {
        condition(product, "code", FieldOperator.EQUAL, new Object[] {"P2"}),
        condition(product, "code", FieldOperator.LESS_OR_EQUAL, new Object[] {"P0"})})));

    Field price = product.getField("price");
    // A null field list selects all of the record's fields, five here.
    QueryResult result = service.getQueryResult(new Query(product, null, null,
        new FieldOrder[] {new FieldOrder(price, true)}, false));
    assertEquals(5, result.getFieldCount());
    result.next();
    assertEquals("P2", result.getValue("code"));
    assertEquals(new BigDecimal("2.25"), result.getValue(price));
    // Enum fields come back as the very EnumValue instances of the field's type.
    assertSame(colours[1], result.getValue("colour"));
    assertEquals(2025, ((Calendar) result.getValue("released")).get(Calendar.YEAR));
    result.close();
    service.close();
  }

  @Test
  public void polymorphicQueryReturnsEachSubtypeWithItsFields() throws Exception {
    QueryService service = service();
    Record vehicle = service.getGroup().getRecord("vehicle");
    Map records = vehicle.getAllSubtypes();
    Record car = (Record) records.get("car");
    Record truck = (Record) records.get("truck");
    // Fields of different subtypes may be mixed; each row carries only those its subtype has.
    Field[] fields = {truck.getField("load"), vehicle.getField("name"), car.getField("seats")};
    QueryResult result = service.getQueryResult(new Query(vehicle, fields, null,
        new FieldOrder[] {new FieldOrder(vehicle.getField("id"), false)}, true));
    assertTrue(result.isPolymorphic());
    Map mappers = new HashMap();
    mappers.put("car", new QueryResultMapper() {
      public Object map(QueryResult row) {
        // A car row holds two fields, name and seats; truck's load is not among them.
        return row.getValue("name") + " seats " + row.getValue("seats") + "/" + row.getFieldCount();
      }
    });
    mappers.put("truck", new QueryResultMapper() {
      public Object map(QueryResult row) {
        // getUnionValue reads any field of the query, giving null for seats on a truck row.
        return row.getValue("name") + " loads " + row.getValue("load") + "/" + row.getUnionValue("seats");
      }
    });
    PolymorphicQueryResultDataIterator rows = new PolymorphicQueryResultDataIterator(result, mappers);
    // Sorted by id, so the truck Hauler falls between cars 1 and 3.
    assertEquals("Sedan seats 5/2", rows.next());
    assertEquals("Hauler loads 12000/null", rows.next());
    assertEquals("Coupe seats 2/2", rows.next());
    assertFalse(rows.hasNext());

    // a query on one subtype reads its rows only
    result = service.getQueryResult(new Query(car, null, null, null, false));
    StringWriter out = new StringWriter();
    CsvWriter csv = new CsvWriter(result, out);
    csv.setLineSeparator("\n");
    csv.write();
    // The header uses the field labels, and kind C marks the car rows.
    assertEquals("Id,Kind,Name,Seats\n1,C,Sedan,5\n3,C,Coupe,2\n", out.toString());

    // a polymorphic query over a record with one concrete subtype, beside an abstract one,
    // reads that subtype's rows as it, each value under its own field
    Record device = service.getGroup().getRecord("device");
    result = service.getQueryResult(new Query(device, null, null,
        new FieldOrder[] {new FieldOrder(device.getField("tag"), false)}, true));
    out = new StringWriter();
    csv = new CsvWriter(result, out);
    csv.setLineSeparator("\n");
    csv.write();
    assertEquals("Tag,Kind,Carrier,Screen\nD-1,L,,13.3\nD-2,L,,15.6\n", out.toString());
    service.close();
  }

  @Test
  public void invalidQueryIsRefusedWithItsMessage() throws ApplicationException {
    QueryService service = service();
    Record product = service.getGroup().getRecord("product");
    try {
      service.getQueryResult(new Query(product, null,
          condition(product, "name", FieldOperator.BETWEEN, new Object[] {"a"}), null, false));
      fail();
    } catch (SystemException exc) {
      assertTrue(exc.getCause().getMessage(), exc.getCause().getMessage().startsWith("Illegal number of values for Operator"));
    }
    try {
      // price belongs to product, not vehicle, so the query is refused naming that field.
      service.getQueryResult(new Query(service.getGroup().getRecord("vehicle"),
          new Field[] {product.getField("price")}, null, null, false));
      fail();
    } catch (SystemException exc) {
      assertEquals("Unknown Field: price", exc.getCause().getMessage());
    }
    service.close();
  }

  @Test
  public void resultIsWrittenAsXmlAndReadThroughAMapper() throws Exception {
    QueryService service = service();
    Record product = service.getGroup().getRecord("product");
    Field[] fields = {product.getField("code"), product.getField("price"), product.getField("colour")};
    Condition condition = condition(product, "code", FieldOperator.IN, new Object[] {"P1", "P3"});
    StringWriter out = new StringWriter();
    XmlWriter xml = new XmlWriter(service.getQueryResult(new Query(product, fields, condition, null, false)), out);
    xml.setLineSeparator("\n");
    xml.write();
    // A null value is left out: P3 has no price element at all, while P1's price keeps its scale
    // as 1.50.
    assertEquals("<?xml version=\"1.0\" standalone=\"yes\"?>\n<records>\n"
        + "\t<product>\n\t\t<code>P1</code>\n\t\t<price>1.50</price>\n\t\t<colour>Red</colour>\n\t</product>\n"
        + "\t<product>\n\t\t<code>P3</code>\n\t\t<colour>Green</colour>\n\t</product>\n</records>\n", out.toString());

    QueryResultDataIterator rows = new QueryResultDataIterator(
        service.getQueryResult(new Query(product, fields, condition, null, false)), new QueryResultMapper() {
          public Object map(QueryResult row) {
            // getId gives the short id, R or G, where the XML shows the display name.
            return row.getValue("code") + ":" + ((EnumValue) row.getValue("colour")).getId();
          }
        });
    assertEquals("P1:R", rows.next());
    assertEquals("P3:G", rows.next());
    assertFalse(rows.hasNext());
    service.close();
  }
}

/*
 * Gets each service from ServiceFactory by its interface and closes it after use. It prints the
 * clock, lists the query catalog to standard output, and then runs one query on the catalog's
 * "book" record, writing the result as CSV. Fields and the record come from the catalog's Group,
 * so every id used here must exist in query.xml.
 */
import java.io.OutputStreamWriter;
import java.util.Date;

import sba.common.dao.query.CsvWriter;
import sba.common.dao.query.FieldOperator;
import sba.common.dao.query.FieldOrder;
import sba.common.dao.query.Group;
import sba.common.dao.query.Query;
import sba.common.dao.query.Record;
import sba.common.dao.query.SimpleCondition;
import sba.common.service.ServiceFactory;
import sba.common.service.base.QueryService;
import sba.common.service.base.TimeService;

/**
 * Example: the time from TimeService, the catalog of QueryService, and the books published since
 * 1945 written as CSV. Its settings (environment.xml) and catalog (query.xml) are beside it.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // The factory returns an Object that is cast to the requested interface. TimeServiceImpl reads
    // the local machine clock.
    TimeService time = (TimeService) ServiceFactory.getInstance(TimeService.class);
    System.out.println("Time: " + new Date(time.currentTimeMillis()));
    time.close();

    QueryService queries = (QueryService) ServiceFactory.getInstance(QueryService.class);
    Group group = queries.getGroup();
    // Prints the groups, records and fields that were read from query.xml.
    group.list(System.out);

    Record book = group.getRecord("book");
    // The condition compares "published" with GREATER_OR_EQUAL against one Short value, 1945.
    // QueryProcessor turns this into SQL of the form "expr >= ?" and binds the value after
    // Field_toJdbcValue converts it.
    Query query = new Query(book, null,
        new SimpleCondition(false, book.getField("published"), FieldOperator.GREATER_OR_EQUAL,
            new Object[] {Short.valueOf((short) 1945)}),
        new FieldOrder[] {new FieldOrder(book.getField("published"), false)}, false);
    // The writer wraps System.out, so the CSV goes to the same stream as the listing above.
    new CsvWriter(queries.getQueryResult(query), new OutputStreamWriter(System.out)).write();
    queries.close();
  }
}

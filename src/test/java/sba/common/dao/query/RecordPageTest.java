/*
 * Checks that rows written into a RecordPage by a PageWriter survive Java serialization and come
 * back through a PaginatedDataIterator fitted with a PageReader. An anonymous ArrayDataIterator
 * drives the writer: each next() call writes a string and a timestamp straight into the writer and
 * returns null, so the page holds the written bytes rather than the returned objects. The page is
 * serialized after two ints, read back by the iterator's readExternal, and decoded by a PageReader
 * given the same field order, name then timestamp.
 */
package sba.common.dao.query;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.Test;

import sba.common.dao.ArrayDataIterator;
import sba.common.io.SerialUtil;
import sba.common.service.ejb.PaginatedDataIterator;

public class RecordPageTest {
  @Test
  public void pageWrittenByPageWriterIsReadByPageReader() throws Exception {
    final TimestampField when = new TimestampField("when", Messages.FIELD_TYPE_TIMESTAMP.getMessage());
    final StringField name = QueryModelTest.NAME;
    final Timestamp[] stamps = {Timestamp.valueOf("2026-01-02 03:04:05.678"), null};
    // A one-element array lets the anonymous iterator reach the writer, which can only be built
    // after the iterator it reads from.
    final PageWriter[] writer = new PageWriter[1];
    // each next() writes one row to the page, as the row mappers do from a ResultSet
    ArrayDataIterator rows = new ArrayDataIterator(new Object[] {"ab", "cd"}) {
      // Index into stamps, advanced once per row, so the first row gets a timestamp and the second
      // a null.
      int m_row;

      public Object next() {
        try {
          name.write(writer[0], super.next());
          SerialUtil.writeTimestamp(writer[0], stamps[m_row++]);
        } catch (java.io.IOException exc) {
          throw new AssertionError(exc);
        }
        // The returned value is not used; only what was written to the writer ends up in the page.
        return null;
      }
    };
    writer[0] = new PageWriter(rows);
    RecordPage page = writer[0].getNextPage();
    // Both rows fit in one page, so that page is also the last.
    assertTrue(page.isLastPage());
    assertEquals(2, page.available());

    // the page travels inside its iterator, as a remote call returns it
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    // Two ints go ahead of the page, in the layout that readExternal is given to read here.
    out.writeInt(0);
    out.writeInt(0);
    out.writeObject(page);
    out.close();
    // a page can be written more than once
    new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(page);
    PaginatedDataIterator itr = new PaginatedDataIterator();
    itr.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    Record record = QueryModelTest.record();
    // The reader's fields must follow the order of the writes, name then timestamp, or the bytes
    // would be decoded against the wrong field types.
    itr.setPageReader(new PageReader(new Field[] {name, when},
        new PolymorphicRecord[] {new PolymorphicRecord((short) 0, record, (short) 2, null)}));

    Object[] first = (Object[]) itr.next();
    assertEquals("ab", first[0]);
    // Timestamps come back as Calendar values, compared here by epoch milliseconds.
    assertEquals(stamps[0].getTime(), ((Calendar) first[1]).getTimeInMillis());
    Object[] second = (Object[]) itr.next();
    assertEquals("cd", second[0]);
    // The null timestamp written for the second row reads back as null.
    assertNull(second[1]);
    assertFalse(itr.hasNext());
  }
}

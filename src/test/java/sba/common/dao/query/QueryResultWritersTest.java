/*
 * Checks the CSV and XML writers on a two-row result over the model-test record. Row one holds a
 * comma and quotes; row two holds XML special characters, an embedded newline and two nulls.
 */
package sba.common.dao.query;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.math.BigDecimal;

import org.junit.Test;

import sba.common.dao.ArrayDataIterator;

public class QueryResultWritersTest {
  static QueryResult result() {
    Record record = QueryModelTest.record();
    Field[] fields = {QueryModelTest.NAME, QueryModelTest.PRICE, QueryModelTest.COLOUR};
    PolymorphicRecord[] records = {new PolymorphicRecord((short) 0, record, (short) 3, null)};
    return Friends.QueryResult_new(fields, records, new ArrayDataIterator(new Object[] {
        new Object[] {"a,\"b\"", new BigDecimal("1.50"), QueryModelTest.RED},
        new Object[] {"x<y&\nz", null, null}}));
  }

  @Test
  public void csvHonoursTheLineSeparatorAndQuotes() throws Exception {
    StringWriter out = new StringWriter();
    CsvWriter writer = new CsvWriter(result(), out);
    // The separator ends every line, header included, while a newline inside a value stays within
    // quotes; the header lists field type descriptions and nulls leave empty fields.
    writer.setLineSeparator("|");
    writer.write();
    assertEquals("Texto,Número,Enumerado|\"a,\"\"b\"\"\",1.50,en|\"x<y&\nz\",,|", out.toString());
  }

  @Test
  public void xmlHonoursTheLineSeparatorAndEscapes() throws Exception {
    StringWriter out = new StringWriter();
    XmlWriter writer = new XmlWriter(result(), out);
    // Null fields are left out of their item, and only < and & are escaped while quotes stay
    // literal.
    writer.setLineSeparator("\n");
    writer.write();
    assertEquals("<?xml version=\"1.0\" standalone=\"yes\"?>\n<records>\n"
        + "\t<item>\n\t\t<name>a,\"b\"</name>\n\t\t<price>1.50</price>\n\t\t<colour>en</colour>\n\t</item>\n"
        + "\t<item>\n\t\t<name>x&lt;y&amp;\nz</name>\n\t</item>\n</records>\n", out.toString());
  }
}

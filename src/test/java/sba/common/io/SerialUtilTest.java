/*
 * Round-trip tests for SerialUtil's binary encodings and for the block-based DataOutputBuffer and
 * DataInputBuffer. The first test writes one value of each kind, including nulls, a 300-character
 * string and ints of several sizes, to one stream and reads them back in the same order, so an
 * encoding that consumed a wrong number of bytes would shift every later read. The second writes
 * across 4-byte blocks and checks that an empty buffer reads back as null.
 */
package sba.common.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class SerialUtilTest {
  @Test
  public void valuesOfEachKindRoundTrip() throws Exception {
    // A string longer than 255 characters, all of them non-ASCII, so neither a one-byte length nor
    // one byte per character would do.
    char[] chars = new char[300];
    java.util.Arrays.fill(chars, 'ñ');
    String longString = new String(chars);
    Timestamp stamp = Timestamp.valueOf("2026-03-04 05:06:07.891");
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(1234567890123L);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    SerialUtil.writeString(out, null);
    SerialUtil.writeString(out, "abc");
    SerialUtil.writeString(out, longString);
    // 7 fits in a byte, 40000 fits in an unsigned 16 bits and 5000000 needs more.
    SerialUtil.writeSmallUnsignedInt(out, 7);
    SerialUtil.writeSmallUnsignedInt(out, 40000);
    SerialUtil.writeSmallUnsignedInt(out, 5000000);
    SerialUtil.writeBigInteger(out, new BigInteger("-123456789012345678901234567890"));
    SerialUtil.writeBigDecimal(out, null);
    SerialUtil.writeBigDecimal(out, new BigDecimal("-12.345"));
    // The extra arguments 4 and 1 must be given again to readNumber to read the value back.
    SerialUtil.writeNumber(out, new BigDecimal("99.5"), 4, 1);
    SerialUtil.writeLocale(out, new Locale("es", "AR"));
    SerialUtil.writeTimestamp(out, stamp);
    SerialUtil.writeTimestamp(out, (Timestamp) null);
    SerialUtil.writeDateTime(out, cal);
    // A negative scale, as in 1E+3, must survive, since BigDecimal equals compares scales too.
    SerialUtil.writeBigDecimal(out, new BigDecimal("1E+3"));
    SerialUtil.writeNumber(out, BigInteger.ZERO, 4, 1);
    SerialUtil.writeTime(out, -3600000L); // 01:00 at UTC+2
    out.close();

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    assertNull(SerialUtil.readString(in));
    assertEquals("abc", SerialUtil.readString(in));
    assertEquals(longString, SerialUtil.readString(in));
    assertEquals(7, SerialUtil.readSmallUnsignedInt(in));
    assertEquals(40000, SerialUtil.readSmallUnsignedInt(in));
    assertEquals(5000000, SerialUtil.readSmallUnsignedInt(in));
    assertEquals(new BigInteger("-123456789012345678901234567890"), SerialUtil.readBigInteger(in));
    assertNull(SerialUtil.readBigDecimal(in));
    assertEquals(new BigDecimal("-12.345"), SerialUtil.readBigDecimal(in));
    // compareTo is used because the value may come back at a different scale, where equals would
    // fail.
    assertEquals(0, new BigDecimal("99.5").compareTo((BigDecimal) SerialUtil.readNumber(in, 4, 1)));
    assertEquals(new Locale("es", "AR"), SerialUtil.readLocale(in));
    // Unlike writeDateTime, the timestamp keeps its milliseconds, .891 here.
    assertEquals(stamp.getTime(), SerialUtil.readTimestamp(in).getTimeInMillis());
    assertNull(SerialUtil.readTimestamp(in));
    // Only whole seconds survive writeDateTime: 1234567890123 comes back as 1234567890000,
    // dropping the 123 ms.
    assertEquals(1234567890000L, SerialUtil.readDateTime(in).getTimeInMillis());
    assertEquals(new BigDecimal("1E+3"), SerialUtil.readBigDecimal(in));
    assertEquals(0, SerialUtil.readNumber(in, 4, 1).intValue());
    // -3600000 is one hour before midnight UTC and only the time of day is kept, so it reads back
    // as 23 hours into day zero.
    assertEquals(23 * 3600000L, SerialUtil.readTime(in).getTimeInMillis()); // the same time of day
    // -1 shows the reads consumed exactly the bytes written, no more and no less.
    assertEquals(-1, in.read());
  }

  @Test
  public void buffersKeepBytesAcrossBlocks() throws Exception {
    // A 4-byte block size forces both the string and the int to span several blocks.
    DataOutputBuffer buf = new DataOutputBuffer(4);
    SerialUtil.writeString(buf, "across several blocks");
    buf.writeInt(-2);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    buf.writeBuffer(new DataOutputStream(bytes));
    // An empty buffer follows the first one, to be read back as null.
    new DataOutputBuffer(4).writeBuffer(new DataOutputStream(bytes));

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    DataInputBuffer inBuf = DataInputBuffer.readBuffer(in);
    assertEquals("across several blocks", SerialUtil.readString(inBuf));
    assertEquals(-2, inBuf.readInt());
    assertNull(DataInputBuffer.readBuffer(in));
    try {
      // The buffer ends with its last int, so one more byte lies past the end.
      inBuf.readByte();
      fail();
    } catch (java.io.EOFException expected) {
    }
  }
}

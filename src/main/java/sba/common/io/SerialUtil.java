/*
 * Encodes values as compact binary records on a DataOutput and decodes them from a DataInput:
 * strings, unsigned ints, big numbers, fixed-width numeric columns, locales and date-time values.
 * Records carry no type tags, so each reader must consume the same bytes in the same order as its
 * writer. A leading byte either holds a small value itself or acts as a flag for null, zero or a
 * wider length that follows. Numbers and dates use a one-byte null marker (0x7f or 0xff), and
 * readNumber must get the same length and scale that were passed to writeNumber, since these
 * choose the format. All shared state is static constants.
 */
package sba.common.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import sba.common.util.StringUtil;

public class SerialUtil {

    /**
     * String flags: 0xff as the length byte means null, and inside the characters it escapes a
     * char written as a short. 0xfe says an int length follows, and lengths up to 0xfd fit in the
     * length byte itself.
     */
    public static final int FLAG_STR_NULL = 0xff;
    public static final int FLAG_STR_INT_LEN = 0xfe;
    public static final int FLAG_STR_MAX_BYTE_LEN = 0xfd;
    /**
     * Unsigned int flags: 0xff precedes an int and 0xfe a short; values up to 0xfd (253) are the
     * byte itself.
     */
    public static final int FLAG_UINT_INT = 0xff;
    public static final int FLAG_UINT_SHORT = 0xfe;
    public static final int FLAG_UINT_MAX_BYTE_VAL = 0xfd;
    /**
     * Big-number flags share the first byte with a length or scale of up to 0xfc (252).
     */
    public static final int FLAG_BIGNUM_NULL = 0xff;
    public static final int FLAG_BIGNUM_ZERO = 0xfe;
    public static final int FLAG_BIGNUM_INT_LEN = 0xfd;
    public static final int FLAG_BIGNUM_MAX_BYTE_LEN = 0xfc;

    /**
     * The largest precision stored as a primitive. 18 digits always fit a long, since 10^18 - 1 is
     * below Long.MAX_VALUE (about 9.22 * 10^18); longer values go through the BigInteger format.
     */
    public static final byte MAX_PRIMITIVE_LENGTH = 18;

    /**
     * Caps any single allocation whose size comes from a length read off the stream.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /* don't allow instances of util class */
    private SerialUtil() {
    }

    /**
     * Reads exactly len bytes, or fails with the EOFException that readFully throws. Up to 8192
     * bytes go straight into one array. Larger lengths are read 8192 at a time, so a corrupt or
     * huge length makes memory grow only as bytes actually arrive instead of being allocated all
     * at once.
     */
    private static byte[] readBytes(DataInput in, int len)
            throws IOException {
        if (len < 0)
            throw new IOException("Invalid length: " + len);
        if (len <= READ_CHUNK_SIZE) {
            byte[] bytes = new byte[len];
            in.readFully(bytes);
            return bytes;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] chunk = new byte[READ_CHUNK_SIZE];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /**
     * Writes a length prefix and then one byte per char; the length counts UTF-16 chars, not
     * bytes. For example, "ab" is 02 61 62, and a 300-char string starts fe 00 00 01 2c.
     */
    public static final void writeString(DataOutput out, String val)
            throws IOException {
        final int len;
        int iter;
        int ch;

        if (val == null) {
            out.writeByte(FLAG_STR_NULL);
            return;
        }

        len = val.length();
        if (len <= FLAG_STR_MAX_BYTE_LEN)
            out.writeByte(len);
        else {
            out.writeByte(FLAG_STR_INT_LEN);
            out.writeInt(len);
        }

        for (iter = 0; iter < len; iter++) {
            ch = val.charAt(iter);
            // chars from 0xff up are escaped by a flag byte and written as a short
            if (ch < FLAG_STR_NULL)
                out.writeByte(ch);
            else {
                out.writeByte(FLAG_STR_NULL);
                out.writeShort(ch);
            }
        }
    }

    public static final String readString(DataInput in)
            throws IOException {
        int iter;
        // For the length byte, 0 gives the empty string, 0xff null, and 0xfe means an int length
        // follows; any other value up to 0xfd is the length itself.
        int len = in.readUnsignedByte();
        int ch;
        String s;
        StringBuffer buf;

        switch (len) {
            case 0:
                return "";
            case FLAG_STR_NULL:
                return null;
            case FLAG_STR_INT_LEN:
                len = in.readInt();
                if (len < 0)
                    throw new IOException("Invalid string length: " + len);
                break;
        }

        // The capacity is capped, so a bogus length cannot force a large allocation before any
        // characters are read.
        buf = new StringBuffer(Math.min(len, READ_CHUNK_SIZE));
        synchronized (buf) {
            for (iter = 0; iter < len; iter++) {
                ch = in.readUnsignedByte();

                // The flag byte means the char follows as an unsigned short, matching how
                // writeString escapes chars from 0xff up.
                if (ch == FLAG_STR_NULL)
                    ch = in.readUnsignedShort();

                buf.append((char) ch);
            }

            // Interned, so equal strings read from the stream share one instance.
            s = new String(buf).intern();
        }
        return s;
    }

    /**
     * For example, 200 is c8, 1000 is fe 03 e8 and 70000 is ff 00 01 11 70. Values from 254 take
     * three bytes, and values above 0xffff take five.
     */
    public static final void writeSmallUnsignedInt(DataOutput out, int val)
            throws IOException {
        if (val <= FLAG_UINT_MAX_BYTE_VAL)
            out.writeByte(val);
        else if (val <= 0xffff) {
            out.writeByte(FLAG_UINT_SHORT);
            out.writeShort(val);
        } else {
            out.writeByte(FLAG_UINT_INT);
            out.writeInt(val);
        }
    }

    public static final int readSmallUnsignedInt(DataInput in)
            throws IOException {
        // Values 0 to 253 are returned as they are; 0xfe reads a short and 0xff an int.
        int val = in.readUnsignedByte();

        if (val <= FLAG_UINT_MAX_BYTE_VAL)
            return val;

        if (val == FLAG_UINT_SHORT)
            return in.readUnsignedShort();
        else
            return in.readInt();
    }

    /**
     * Writes null as ff and zero as fe. Any other value is written as the two's-complement bytes
     * of toByteArray behind their length, e.g. 300 as 02 01 2c. Arrays over 252 bytes use fd and
     * an int length.
     */
    public static final void writeBigInteger(DataOutput out, BigInteger val)
            throws IOException {
        final byte[] bytes;

        if (val == null) {
            out.writeByte(FLAG_BIGNUM_NULL);
        } else if (val.equals(BIGINT_ZERO)) {
            out.writeByte(FLAG_BIGNUM_ZERO);
        } else {
            bytes = val.toByteArray();
            if (bytes.length <= FLAG_BIGNUM_MAX_BYTE_LEN) {
                out.writeByte(bytes.length);
            } else {
                out.writeByte(FLAG_BIGNUM_INT_LEN);
                out.writeInt(bytes.length);
            }
            out.write(bytes);
        }
    }

    public static final BigInteger readBigInteger(DataInput in)
            throws IOException {
        byte[] bytes;
        // Any value that is not a flag is the byte length. A negative length from the int form is
        // rejected in readBytes.
        int len = in.readUnsignedByte();

        switch (len) {
            case FLAG_BIGNUM_ZERO:
                return BIGINT_ZERO;
            case FLAG_BIGNUM_INT_LEN:
                len = in.readInt();
                break;
            case FLAG_BIGNUM_NULL:
                return null;
            default:
                break;
        }
        bytes = readBytes(in, len);

        return new BigInteger(bytes);
    }

    /**
     * BigDecimal.equals also compares scale, and BIGDEC_ZERO has scale 0, so only a zero of scale
     * 0 gets the fe flag. 0.00 is written in the scale form, as 02 01 00.
     */
    public static final void writeBigDecimal(DataOutput out, BigDecimal val)
            throws IOException {
        final byte[] unscaledVal;

        if (val == null) {
            out.writeByte(FLAG_BIGNUM_NULL);
        } else if (val.equals(BIGDEC_ZERO)) {
            out.writeByte(FLAG_BIGNUM_ZERO);
        } else {
            int scale = val.scale();

            unscaledVal = val.unscaledValue().toByteArray();

            // The short form writes scale and length as one byte each, for example 12.5 as 01 01
            // 7d. If either exceeds 252, or the scale is negative, this writes 253 and then both
            // as ints.
            if (scale >= 0 && scale <= FLAG_BIGNUM_MAX_BYTE_LEN
                    && unscaledVal.length <= FLAG_BIGNUM_MAX_BYTE_LEN) {
                out.writeByte(scale);
                out.writeByte(unscaledVal.length);
            } else {
                out.writeByte(FLAG_BIGNUM_INT_LEN);
                out.writeInt(scale);
                out.writeInt(unscaledVal.length);
            }
            out.write(unscaledVal);
        }
    }

    public static final Number readBigDecimal(DataInput in)
            throws IOException {
        final byte[] unscaledBytes;
        // In the short form the first byte is the scale, unless it is one of the three flags.
        int scale = in.readUnsignedByte();
        int len;

        switch (scale) {
            case FLAG_BIGNUM_ZERO:
                return BIGDEC_ZERO;
            case FLAG_BIGNUM_INT_LEN:
                scale = in.readInt();
                len = in.readInt();
                break;
            case FLAG_BIGNUM_NULL:
                return null;
            default:
                len = in.readUnsignedByte();
                break;
        }
        unscaledBytes = readBytes(in, len);

        BigInteger unscaledValue = new BigInteger(unscaledBytes);
        // A scale of zero returns the unscaled BigInteger rather than a BigDecimal. Whole values
        // written this way, including the primitives writeNumber writes for a decimal column,
        // therefore come back as BigInteger.
        return scale == 0 ? unscaledValue : new BigDecimal(unscaledValue, scale);
    }

    /*
    * There is no written indicator byte when the number scale is zero and
    * the precision is less than or equal to 18.
    */
    public static final void writeNumber(DataOutput dataOutput, Number number, int length, int scale)
            throws IOException {
        // Set when a primitive goes out inside a big-number format, which needs the primitive's
        // byte count first.
        boolean writeBytesSize = false;

        if (scale != 0) {
            if (number == null || number instanceof BigDecimal) {
                writeBigDecimal(dataOutput, (BigDecimal) number);
                return;
            } else if ((number instanceof Float) || (number instanceof Double)) {
                // Floating-point types are refused for a decimal column, with the class and value
                // in the message.
                String msg = StringUtil.concat(number.getClass().getName(), ": ", number.toString());
                throw new IllegalArgumentException(msg);
            }
            if (number instanceof BigInteger) {
                // A decimal of scale 0, which readBigDecimal returns as the BigInteger; zero and
                // long values keep their own flags there.
                writeBigDecimal(dataOutput, new BigDecimal((BigInteger) number));
                return;
            }
            // indicate that number is not a decimal
            dataOutput.writeByte(0);
            // The zero byte acts as scale 0 for readBigDecimal, which then reads the size byte
            // written below as the length. For example, an Integer 5 with length 7 and scale 2
            // becomes 00 04 00 00 00 05 and reads back as BigInteger 5.
            writeBytesSize = true;
        } else if (length > MAX_PRIMITIVE_LENGTH) {
            if (number == null || number instanceof BigInteger) {
                writeBigInteger(dataOutput, (BigInteger) number);
                return;
            }
            // Other Number types go out as a size byte and a primitive, which readBigInteger reads
            // as a length and two's-complement bytes. For example, a Long 7 with length 20 becomes
            // 08 followed by the 8 bytes of 7.
            writeBytesSize = true;
        } else if (number == null) {
            // 0x7f is the null marker that readNumber checks in the first byte.
            dataOutput.writeByte(B127);
            return;
        }

        // The width follows the precision: up to 2 digits a byte, up to 4 a short, up to 9 an int,
        // and any other length, including 10 to 18, a long.
        switch (length) {
            case 1:
            case 2:
                if (writeBytesSize)
                    dataOutput.writeByte(1);
                dataOutput.writeByte(number.byteValue());
                return;
            case 3:
            case 4:
                if (writeBytesSize)
                    dataOutput.writeByte(2);
                dataOutput.writeShort(number.shortValue());
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (writeBytesSize)
                    dataOutput.writeByte(4);
                dataOutput.writeInt(number.intValue());
                return;
        }
        if (writeBytesSize)
            dataOutput.writeByte(8);
        dataOutput.writeLong(number.longValue());
    }

    /*
    * There is no written indicator byte when the number scale is zero and
    * the precision is less than or equal to 18.
    */
    public static final void writeNumber(DataOutput dataOutput, ResultSet rs, int columnIndex, int length, int scale)
            throws IOException, SQLException {
        // Unlike the Number overload, a decimal column always writes the full BigDecimal, and a
        // wide integer column drops any fraction through toBigInteger. Both read back with
        // readNumber.
        if (scale != 0) {
            writeBigDecimal(dataOutput, rs.getBigDecimal(columnIndex));
            return;
        } else if (length > MAX_PRIMITIVE_LENGTH) {
            BigDecimal decVal = rs.getBigDecimal(columnIndex);
            writeBigInteger(dataOutput, decVal == null ? null : decVal.toBigInteger());
            return;
        }

        // Narrow columns are read as primitives. JDBC getters return 0 for SQL NULL, so wasNull
        // must be checked after each getter, and a null writes the single 0x7f marker instead of
        // the value.
        switch (length) {
            case 1:
            case 2:
                byte byteVal = rs.getByte(columnIndex);
                if (rs.wasNull())
                    byteVal = B127;
                dataOutput.writeByte(byteVal);
                break;
            case 3:
            case 4:
                short shortVal = rs.getShort(columnIndex);
                if (rs.wasNull()) {
                    dataOutput.writeByte(B127);
                } else {
                    dataOutput.writeShort(shortVal);
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                int intVal = rs.getInt(columnIndex);
                if (rs.wasNull()) {
                    dataOutput.writeByte(B127);
                } else {
                    dataOutput.writeInt(intVal);
                }
                break;
            default:
                long longVal = rs.getLong(columnIndex);
                if (rs.wasNull()) {
                    dataOutput.writeByte(B127);
                } else {
                    dataOutput.writeLong(longVal);
                }
        }
    }

    /**
     * Must be called with the length and scale that were given to writeNumber. Any zero comes back
     * as the shared BYTE_ZERO whatever the width; other values come back as Byte, Short, Integer
     * or Long depending on the width.
     */
    public static final Number readNumber(DataInput dataInput, int length, int scale)
            throws IOException {

        if (scale != 0) {
            return readBigDecimal(dataInput);
        } else if (length > MAX_PRIMITIVE_LENGTH) {
            return readBigInteger(dataInput);
        }

        // Read signed, so that as the top byte it carries the value's sign when shifted.
        byte firstByte = dataInput.readByte();

        if (firstByte == B127) {
            return null;
        }

        switch (length) {
            case 1:
            case 2:
                return firstByte == 0x0 ? BYTE_ZERO : new Byte(firstByte);
            case 3:
            case 4:
                // The first byte supplies the sign and high bits, and the rest are read unsigned
                // so they don't sign-extend; e.g. ff 38 gives -200.
                short shortVal = (short) (firstByte << 8 | dataInput.readUnsignedByte());
                return shortVal == 0 ? (Number) BYTE_ZERO : new Short(shortVal);
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                int intVal = firstByte << 24 | dataInput.readUnsignedByte() << 16 | dataInput.readUnsignedShort();
                return intVal == 0 ? (Number) BYTE_ZERO : new Integer(intVal);
            default:
                // The same rebuild in 64 bits; the int is masked so its sign does not spread over
                // the higher bytes.
                long longVal = (long) firstByte << 56 | (long) dataInput.readUnsignedByte() << 48 |
                        (long) dataInput.readUnsignedShort() << 32 | (0xFFFFFFFFl & dataInput.readInt());
                return longVal == 0 ? (Number) BYTE_ZERO : new Long(longVal);
        }
    }

    /**
     * A null locale is a single null string, which readLocale reads as the language and stops on.
     */
    public static final void writeLocale(DataOutput out, Locale val)
            throws IOException {
        if (val == null) {
            writeString(out, null);
        } else {
            writeString(out, val.getLanguage());
            writeString(out, val.getCountry());
            if (val.getCountry() != null) {
                writeString(out, val.getVariant());
            }
        }
    }

    /**
     * Reads up to three strings in the order writeLocale writes them; a null country or variant
     * picks the shorter constructor.
     */
    public static final Locale readLocale(DataInput in)
            throws IOException {
        final String language = readString(in);
        final String country;
        final String variant;

        if (language == null) {
            return null;
        }

        country = readString(in);
        if (country == null) {
            return new Locale(language);
        }

        variant = readString(in);
        return variant == null ? new Locale(language, country) : new Locale(language, country, variant);
    }

    /**
     * Null marker for numbers and timestamps, compared with the signed first byte.
     */
    private static final byte B127 = (byte) 0x7f;

    /**
     * Returned by readNumber for every zero.
     */
    public static final Byte BYTE_ZERO = new Byte((byte) 0);
    /**
     * new BigDecimal(0.0d) is zero with scale 0, which is what writeBigDecimal compares against.
     */
    public static final BigDecimal BIGDEC_ZERO = new BigDecimal(0.0d);
    public static final BigInteger BIGINT_ZERO = BigInteger.valueOf(0l);

    /**
     * A null becomes Long.MAX_VALUE, the null sentinel of the long overload.
     */
    public static final void writeTimestamp(DataOutput out, Timestamp tstamp)
            throws IOException {
        writeTimestamp(out, tstamp == null ? Long.MAX_VALUE : tstamp.getTime());
    }

    public static final void writeTimestamp(DataOutput out, Calendar cal)
            throws IOException {
        writeTimestamp(out, cal == null ? Long.MAX_VALUE : cal.getTimeInMillis());
    }

    /**
     * Keeps the low 48 bits as a short of the high word and then the low int, so 1,000 ms is 00 00
     * 00 00 03 e8. This covers about 4,460 years either side of 1970.
     */
    public static final void writeTimestamp(DataOutput out, long millis)
            throws IOException {
        if (millis == Long.MAX_VALUE)
            out.writeByte(B127);
        else {
            out.writeShort((int) (millis >>> 32));
            out.writeInt((int) millis);
        }
    }

    public static final Calendar readTimestamp(DataInput in)
            throws IOException {
        final long millis;
        byte firstByte;

        firstByte = in.readByte();
        if (firstByte == B127)
            return null;

        // 48-bit value, sign-extended from the first byte
        millis = (0xFF0000000000L & ((long) firstByte) << 40)
                | (0xFF00000000L & ((long) in.readByte()) << 32)
                | (0xFFFFFFFFL & in.readInt())
                | (firstByte < 0 ? 0xFFFF000000000000L : 0);
        // setTimeInMillis overwrites the constructor's date, and the result uses the default time
        // zone.
        Calendar cal = new GregorianCalendar(0, 0, 0);
        cal.setTimeInMillis(millis);
        return cal;
    }

    /**
     * Uses the same six-byte format as writeTimestamp; only the Calendar overload trims the value.
     */
    public static final void writeDateTime(DataOutput out, Timestamp tstamp)
            throws IOException {
        writeTimestamp(out, tstamp == null ? Long.MAX_VALUE : tstamp.getTime());
    }

    public static final void writeDateTime(DataOutput out, Calendar cal)
            throws IOException {
        if (cal == null) {
            writeTimestamp(out, Long.MAX_VALUE);
            return;
        }
        // Drops the milliseconds by changing the caller's calendar.
        cal.set(Calendar.MILLISECOND, 0);
        writeTimestamp(out, cal.getTimeInMillis());
    }

    public static final void writeDateTime(DataOutput out, long millis)
            throws IOException {
        writeTimestamp(out, millis);
    }

    public static final Calendar readDateTime(DataInput in)
            throws IOException {
        return readTimestamp(in);
    }

    public static final void writeDate(DataOutput out, Date date)
            throws IOException {
        writeDate(out, date == null ? Long.MAX_VALUE : date.getTime());
    }

    public static final void writeDate(DataOutput out, Calendar cal)
            throws IOException {
        if (cal == null) {
            writeDate(out, Long.MAX_VALUE);
            return;
        }
        // Truncates to midnight in the calendar's own time zone and leaves the caller's calendar
        // changed; the stored value is that instant in epoch millis.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        writeDate(out, cal.getTimeInMillis());
    }

    public static final void writeDate(DataOutput out, long millis)
            throws IOException {
        writeTimestamp(out, millis);
    }

    public static final Calendar readDate(DataInput in)
            throws IOException {
        return readTimestamp(in);
    }

    /**
     * Milliseconds are stored with their three lowest bits dropped.
     */
    public static final void writeTime(DataOutput out, Time time)
            throws IOException {
        // A Time's millis are written as given, without the field clearing that the Calendar
        // overload does.
        writeTime(out, time == null ? Long.MAX_VALUE : time.getTime());
    }

    public static final void writeTime(DataOutput out, Calendar cal)
            throws IOException {
        if (cal == null) {
            writeTime(out, Long.MAX_VALUE);
            return;
        }
        // keep the time of day only, on `01/01/1970`, without milliseconds
        // This changes the caller's calendar. The stored millis are relative to UTC midnight, so
        // they depend on the calendar's zone.
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MILLISECOND, 0);
        writeTime(out, cal.getTimeInMillis());
    }

    public static final void writeTime(DataOutput out, long millis)
            throws IOException {
        int intMillis;
        if (millis == Long.MAX_VALUE) {
            // A lone 0xff is the null marker that readTime checks in the first byte.
            out.writeByte(0xff);
            return;
        }
        // Gives 8 ms resolution in 24 bits, which covers about 37 hours. For example, 43,200,000
        // ms becomes 5,400,000 and is written as 52 65 c0. A day's millis never start with 0xff,
        // which is the null marker. A time before UTC midnight, as an early hour east of UTC
        // gives, is kept a day later, with the same time of day.
        if (millis < 0)
            millis += 24 * 60 * 60 * 1000;
        // Unsigned shift, then the three low bytes are written high first; writeByte keeps only
        // the low eight bits of each.
        intMillis = (int) (millis >>> 3);
        out.writeByte(intMillis >>> 16);
        out.writeByte(intMillis >>> 8);
        out.writeByte(intMillis);
    }

    public static final Calendar readTime(DataInput in)
            throws IOException {
        int millis;

        millis = in.readUnsignedByte();
        if (millis == 0xff)
            return null;
        // Rebuilds the 24-bit count and multiplies it by 8, so a written 1,005 ms reads back as
        // 1,000 ms.
        millis = (millis << 16) | (in.readUnsignedByte() << 8) |
                in.readUnsignedByte();
        millis <<= 3;

        // The time comes back near the epoch in the default time zone.
        Calendar cal = new GregorianCalendar(0, 0, 0);
        cal.setTimeInMillis(millis);
        return cal;
    }
}

/*
 * Describes a numeric column by length, meaning its decimal digit count, and scale. It validates
 * values, turns a JDBC column into the narrowest fitting Java number, and serializes both its
 * definition and its values. Definitions go through the subtype hooks after the base class's
 * fields. Values are read and written by SerialUtil with the same length and scale, so reader and
 * writer must share the field definition. Number is a valid class, but Float and Double are listed
 * as invalid.
 */
package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

public final class NumberField extends Field {
    /**
     * Decimal digits: the map thresholds put up to 2 digits in a byte, 4 in a short and 9 in an
     * int.
     */
    private int m_length;

    private int m_scale;

    public NumberField(String id, Message description, int length, int scale) {
        super(id, description);
        m_length = length;
        m_scale = scale;
    }

    public FieldType getType() {
        return FieldType.NUMBER;
    }

    public int getLength() {
        return m_length;
    }

    public int getScale() {
        return m_scale;
    }

    /**
     * Runs the base checks first, then checks scale only for BigDecimal values; for example, with
     * scale 2, 1.234 has scale 3 and fails while 1.23 passes, and other Number types get no scale
     * check.
     */
    public String validate(Object value) {
        String msg = super.validate(value);

        if ((msg == null) && (value instanceof BigDecimal)) {
            BigDecimal num = (BigDecimal) value;

            if (num.scale() > m_scale) {
                msg = getIllegalValueMessage(value, "Value scale too long");
            }
        }

        return msg;
    }

    public String toString() {
        Object[] attrValPairs = { "id", getId(), "description",
                getDescription(), "type", getType().getDescription(), "length",
                Integer.toString(m_length), "scale",
                Integer.toString(m_scale) };

        return StringUtil.toString(getClass(), attrValPairs);
    }

    public String toString(Object value) {
        if (value == null) {
            return null;
        }

        // A non-Number value throws ClassCastException.
        return ((Number) value).toString();
    }

    NumberField() {
    }

    Field newInstance() {
        return new NumberField();
    }

    void subtypeWriteExternal(GroupSharedObjectOutput sharedOut)
            throws IOException {
        // The base class's part comes first, then length and scale; subtypeReadExternal reads in
        // the same order.
        super.subtypeWriteExternal(sharedOut);

        ObjectOutput out = sharedOut.getObjectOutput();
        SerialUtil.writeSmallUnsignedInt(out, m_length);
        SerialUtil.writeSmallUnsignedInt(out, m_scale);
    }

    void subtypeReadExternal(GroupSharedObjectInput sharedIn)
            throws IOException, ClassNotFoundException {
        super.subtypeReadExternal(sharedIn);

        ObjectInput in = sharedIn.getObjectInput();
        m_length = SerialUtil.readSmallUnsignedInt(in);
        m_scale = SerialUtil.readSmallUnsignedInt(in);
    }

    Object map(ResultSet rs, int columnIndex) throws SQLException {
        // Any nonzero scale gives a BigDecimal whatever the length.
        if (m_scale != 0) {
            return rs.getBigDecimal(columnIndex);
        }

        // Integers too long for a primitive come back as BigInteger, with SQL null kept as null.
        if (m_length > SerialUtil.MAX_PRIMITIVE_LENGTH) {
            BigDecimal bigVal = rs.getBigDecimal(columnIndex);
            return bigVal == null ? null : bigVal.toBigInteger();
        }

        // Note: using primitive wrappers gets us around reporting SQL null
        // as Java zero.
        switch (m_length) {
        // The wrapper follows from the length; for example, length 3 gives a Short and length 12
        // gives a Long, and any length not listed, including 0, falls to the Long default.
        case 2:
        case 1: {
            byte byteVal = rs.getByte(columnIndex);
            return rs.wasNull() ? null : new Byte(byteVal);
        }

        case 4:
        case 3: {
            short shortVal = rs.getShort(columnIndex);
            return rs.wasNull() ? null : new Short(shortVal);
        }

        case 9:
        case 8:
        case 7:
        case 6:
        case 5: {
            int intVal = rs.getInt(columnIndex);
            return rs.wasNull() ? null : new Integer(intVal);
        }

        default: {
            long longVal = rs.getLong(columnIndex);
            return rs.wasNull() ? null : new Long(longVal);
        }
        }
    }

    void write(DataOutput dataOutput, ResultSet rs, int columnIndex)
            throws IOException, SQLException {
        // Encodes with this field's length and scale, which read later uses to decode.
        SerialUtil.writeNumber(dataOutput, rs, columnIndex, m_length, m_scale);
    }

    void write(DataOutput dataOutput, Object value) throws IOException {
        SerialUtil.writeNumber(dataOutput, (Number) value, m_length, m_scale);
    }

    Object read(DataInput dataInput) throws IOException {
        return SerialUtil.readNumber(dataInput, m_length, m_scale);
    }

    Class[] getValidClasses() {
        return VALID_CLASSES;
    }

    Class[] getInvalidClasses() {
        return INVALID_CLASSES;
    }

    /**
     * Float and Double are Numbers but are named here separately as invalid.
     */
    private static final Class[] VALID_CLASSES = { Number.class };

    private static final Class[] INVALID_CLASSES = { Float.class, Double.class };
}

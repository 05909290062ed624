/*
 * Writes objects so that each one's body appears only on first use, and later uses write just its
 * index. A new object takes the next index for its type and is recorded in a map. The writer then
 * emits the index followed by the body, and enum types, fields and records write their own bodies
 * through this writer. GroupSharedObjectInput relies on this exact numbering order.
 */
package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import sba.common.io.SerialUtil;

public final class GroupSharedObjectOutput {
    private ObjectOutput m_out;

    public ObjectOutput getObjectOutput() {
        return m_out;
    }

    public void writeEnumType(EnumType obj) throws IOException {
        write(obj, ENUM_TYPE);
    }

    public void writeField(Field obj) throws IOException {
        write(obj, FIELD);
    }

    public void writeRecord(Record obj) throws IOException {
        write(obj, RECORD);
    }

    public void writeString(String obj) throws IOException {
        write(obj, STRING);
    }

    public void writeLocale(Locale obj) throws IOException {
        write(obj, LOCALE);
    }

    GroupSharedObjectOutput(ObjectOutput out) {
        m_out = out;
    }

    private void write(Object obj, byte typeIndex) throws IOException {
        // The HashMap matches by equals and hashCode, so two distinct but equal strings are
        // written once and share one index.
        Integer index = (Integer) m_objects.get(obj);

        if (index != null) {
            /* We've seen this object before */
            SerialUtil.writeSmallUnsignedInt(m_out, index);
            return;
        }

        // The index is taken and stored before the body is written, so nested writes get later
        // numbers, just as the reader reserves its slot first; for example, the first record gets
        // 0 and the next 1, whatever strings came in between.
        index = new Integer(m_indexes[typeIndex]++);
        m_objects.put(obj, index);
        SerialUtil.writeSmallUnsignedInt(m_out, index);

        switch (typeIndex) {
        case ENUM_TYPE:
            ((EnumType) obj).writeExternal(this);
            break;

        case FIELD:
            ((Field) obj).writeExternal(this);
            break;

        case RECORD:
            ((Record) obj).writeExternal(this);
            break;

        case STRING:
            SerialUtil.writeString(m_out, (String) obj);
            break;

        case LOCALE:
            SerialUtil.writeLocale(m_out, (Locale) obj);
            break;

        default:
            throw new AssertionError(typeIndex);
        }
    }

    /**
     * Every object written so far, mapped to its Integer index, for all types together.
     */
    private Map m_objects = new HashMap();

    /**
     * The next unused index for each type code.
     */
    private int[] m_indexes = new int[TYPE_COUNT];

    private static final byte ENUM_TYPE = 0;
    private static final byte FIELD = ENUM_TYPE + 1;
    private static final byte RECORD = FIELD + 1;
    private static final byte STRING = RECORD + 1;
    private static final byte LOCALE = STRING + 1;
    private static final byte TYPE_COUNT = LOCALE + 1;
}

/*
 * Reads back objects written by GroupSharedObjectOutput, one independent index sequence per object
 * type. Each read first takes an index from the stream. An index below the number already seen for
 * that type returns the cached object. An index equal to that number means the object's body
 * follows, and it is decoded by type and cached. The type codes and the order of slot assignment
 * must match the writer exactly, or indexes point to the wrong objects.
 */
package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sba.common.io.SerialUtil;

public final class GroupSharedObjectInput {
    private ObjectInput m_in;

    /**
     * One list per type code; an object's position in its list is its stream index.
     */
    private List[] m_objectLists;

    public ObjectInput getObjectInput() {
        return m_in;
    }

    public EnumType readEnumType() throws IOException, ClassNotFoundException {
        return (EnumType) read(ENUM_TYPE);
    }

    public Field readField() throws IOException, ClassNotFoundException {
        return (Field) read(FIELD);
    }

    public Record readRecord() throws IOException, ClassNotFoundException {
        return (Record) read(RECORD);
    }

    public String readString() throws IOException, ClassNotFoundException {
        return (String) read(STRING);
    }

    public Locale readLocale() throws IOException, ClassNotFoundException {
        return (Locale) read(LOCALE);
    }

    GroupSharedObjectInput(ObjectInput in) {
        m_in = in;
        // All TYPE_COUNT lists are created up front, so read can index by type code without a null
        // check.
        m_objectLists = new ArrayList[TYPE_COUNT];

        for (int i = 0; i < m_objectLists.length; i++) {
            m_objectLists[i] = new ArrayList();
        }
    }

    private Object read(byte typeIndex) throws IOException,
            ClassNotFoundException {
        Object o;
        int index = SerialUtil.readSmallUnsignedInt(m_in);
        List objects = m_objectLists[typeIndex];

        // For example, after two records have been decoded, index 1 returns the second cached
        // record without reading more bytes.
        if (index < objects.size()) {
            /* We've seen this object before */
            return objects.get(index);
        }

        // Indexes must arrive in sequence: a new object's index is exactly the current list size.
        assert index == objects.size();

        /* New item -- assume it will be in sequence */
        objects.add(null);

        switch (typeIndex) {
        case ENUM_TYPE:
            o = EnumType.readExternal(this);
            break;

        case FIELD:
            o = Field.readExternal(this);
            break;

        case RECORD:
            o = Record.readExternal(this);
            break;

        case STRING:
            o = SerialUtil.readString(m_in);
            break;

        case LOCALE:
            o = SerialUtil.readLocale(m_in);
            break;

        default:
            throw new AssertionError(typeIndex);
        }

        objects.set(index, o);
        return o;
    }

    /**
     * These codes must stay equal to the constants of the same name in GroupSharedObjectOutput.
     */
    private static final byte ENUM_TYPE = 0;
    private static final byte FIELD = ENUM_TYPE + 1;
    private static final byte RECORD = FIELD + 1;
    private static final byte STRING = RECORD + 1;
    private static final byte LOCALE = STRING + 1;
    private static final byte TYPE_COUNT = LOCALE + 1;
}

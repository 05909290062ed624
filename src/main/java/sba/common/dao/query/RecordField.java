/*
 * Describes one field's place in a Record: the wrapped Field, whether selecting it and putting a
 * condition on it are required, and an optional lov Record and lov Field. All state is final and
 * set once by the constructor. writeExternal and readExternal stream an instance through the
 * group-shared output and input, with Fields and Records going through writeField/writeRecord and
 * readField/readRecord rather than being written inline. readExternal must consume exactly the
 * order writeExternal produces: the field, two booleans, a presence flag, then the lov record and
 * lov field only when the flag is true.
 */
package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import sba.common.util.StringUtil;

/**
 * RecordField labels fields within a Record.  
 * RecordField is immutable.
 *
 */
public class RecordField {

    /**
     * Returns field instance on which this RecordField is based.
     */
    public Field getField() {return m_field;}
    private final Field m_field;

    /**
     * Indicator that selection of field is required.
     */
    public boolean isSelectionRequired() {return m_selectionRequired;}
    private final boolean m_selectionRequired;

    /**
     * Indicator that a condition on the field is required.
     */
    public boolean isConditionRequired() {return m_conditionRequired;}
    private final boolean m_conditionRequired;
    
    /**
     * If not null, indicates Record and Field to use to find values for field 
     * in selection conditions
     */
    public Record getLovRecord() {return m_lovRecord;}
    private final Record m_lovRecord;

    /**
     * Comes back null after a round trip whenever getLovRecord is null, because writeExternal
     * stores the lov field only alongside the lov record.
     */
    public Field getLovField() {return m_lovField;}
    private final Field m_lovField;

    /**
     * Tabular representation of the RecordField.
     */
    public String toString() {
        // Dereferences m_field directly, so it needs a non-null field; the lov record and field
        // are shown by id, or null when absent.
        Object[] attrValPairs = {
            "m_field", m_field.getId(),
            "m_selectionRequired", Boolean.valueOf(m_selectionRequired),
            "m_conditionRequired", Boolean.valueOf(m_conditionRequired),
            "m_lovRecord", (m_lovRecord==null ? null : m_lovRecord.getId()),
            "m_lovField", (m_lovField==null ? null : m_lovField.getId())};
        return StringUtil.toString(RecordField.class, attrValPairs);
    }

    /**
     * Stores the arguments as given, with no null or consistency checks.
     */
    protected RecordField(Field field, boolean selectionRequired, boolean conditionRequired, Record lovRecord, Field lovField) {
        m_field = field;
        m_selectionRequired = selectionRequired;
        m_conditionRequired = conditionRequired;
        m_lovRecord = lovRecord;
        m_lovField = lovField;
    }

    void writeExternal(GroupSharedObjectOutput sharedOut) throws IOException {
        ObjectOutput out = sharedOut.getObjectOutput();
        sharedOut.writeField(m_field);
        out.writeBoolean(m_selectionRequired);
        out.writeBoolean(m_conditionRequired);
        // The boolean is a presence flag that readExternal tests before reading anything
        // lov-related.
        if (m_lovRecord == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            sharedOut.writeRecord(m_lovRecord);
            sharedOut.writeField(m_lovField);
        }
    }

    static RecordField readExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
        ObjectInput in = sharedIn.getObjectInput();
        Field field = sharedIn.readField();
        boolean selectionRequired = in.readBoolean();
        boolean conditionRequired = in.readBoolean();
        Record lovRecord = null;
        Field lovField = null;
        // When the flag is true, the record comes before the field, matching writeExternal.
        if (in.readBoolean()) {
            lovRecord = sharedIn.readRecord();
            lovField = sharedIn.readField();
        } 
        return new RecordField(field, selectionRequired, conditionRequired, lovRecord, lovField);
    }
}

/*
 * Represents one condition, possibly negated, made of a Field, a FieldOperator and an array of
 * values. Serialization happens in two phases. writeExternal puts the negation flag, field id,
 * operator index and value count on out, and the values on outBuf in the Field's own encoding.
 * readExternal restores everything except the Field and values: it leaves the id String in
 * m_fieldObj and an array of nulls. readExternalPending then resolves the id against a map of
 * RecordFields and reads the values from the buffer. getField and validate cast m_fieldObj to
 * Field, so they need the second phase to have run first.
 */
package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import sba.common.io.DataInputBuffer;
import sba.common.io.DataOutputBuffer;
import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/**
 * SimpleCondition contains a Field, FieldOperator, and an array of values.
 *
 */
public final class SimpleCondition extends Condition {
    
    /**
     * Construct SimpleCondition.
     */
    public SimpleCondition() {}

    /**
     * Construct SimpleCondition with specified Field, FieldOperator,
     * and values array.
     */
    public SimpleCondition(boolean negated, Field field, FieldOperator operator, Object[] values) {
        // The negation flag is kept by the Condition superclass.
        super(negated);
        m_fieldObj = field;
        m_operator = operator;
        m_values = values;
    }

    /**
     * Getter for Field field.
     */
    public Field getField() {return (Field) m_fieldObj;}

    /**
     * Setter for Field field.
     */
    public void setField(Field field) {m_fieldObj = field;}
    private Object m_fieldObj; // either the Field or, after readExternal, its id String

    /**
     * Getter for FieldOperator field.
     */
    public FieldOperator getOperator() {return m_operator;}

    /**
     * Setter for FieldOperator field.
     */
    public void setOperator(FieldOperator operator) {m_operator = operator;}
    private FieldOperator m_operator;

    /**
     * Get array of values for right side of FieldOperator.
     */
    public Object[] getValues() {return m_values;}

    /**
     * Setter for values array field.
     */
    public void setValues(Object[] values) {m_values = values;}
    private Object[] m_values;

    /**
     * Returns null when valid, otherwise the first problem found, checked in order: field,
     * operator, value count, then the field's own check. For example, an operator with a minimum
     * and maximum of 1 and null values gives a count of 0, which fails the count check.
     */
    public String validate() {
        String msg = null;
        if (m_fieldObj == null) {
            msg = "Field is null";
        } else if (m_operator == null) {
            msg = "Operator is null";
        } else {
            // A null values array counts as zero values.
            int len = (m_values == null ? 0 : m_values.length);
            if (len < m_operator.getMinValues()  || len > m_operator.getMaxValues()) {
                msg = StringUtil.concat("Illegal number of values for Operator: ", m_operator.toString());
            } else {
                msg = ((Field) m_fieldObj).validate(m_values);
            }
        }
        return msg;
    }

    public String toString() {
        Object[] attrValPairs = {
            "negated", Boolean.valueOf(isNegated()),
            "field", getFieldId(),
            "operator", m_operator,
            "values", m_values};
        return StringUtil.toString(SimpleCondition.class, attrValPairs);
    }

    /**
     * Works in both states: before resolution m_fieldObj holds the id String, afterwards the
     * Field.
     */
    String getFieldId() {
        return (m_fieldObj instanceof Field ? ((Field) m_fieldObj).getId() : (String) m_fieldObj);
    }

    /**
     * The header goes to out and the values go to outBuf, so a reader has to consume both streams
     * in the same order as they were written.
     */
    void writeExternal(DataOutput out, DataOutputBuffer outBuf) throws IOException { 
        out.writeBoolean(isNegated());
        SerialUtil.writeString(out, getFieldId());
        // The operator is stored as a single byte and mapped back with
        // FieldOperator.getInstanceByIndex.
        out.writeByte(m_operator.getInstanceIndex());
        if (m_values == null) {
            SerialUtil.writeSmallUnsignedInt(out, 0);
        } else {
            int len = m_values.length;
            SerialUtil.writeSmallUnsignedInt(out, len);
            // Writing values needs a resolved Field, because the Field's write method encodes each
            // value.
            Field field = (Field) m_fieldObj;
            for (int i = 0;  i < len;  i++) {
                field.write(outBuf, m_values[i]);
            }
        }
    }

    /**
     * Only the value count is read here; the array is created with null slots, and is not
     * allocated when the count is 0.
     */
    void readExternal(DataInput in) throws IOException {
        setNegated(in.readBoolean());
        m_fieldObj = SerialUtil.readString(in);
        m_operator = FieldOperator.getInstanceByIndex(in.readByte());
        int len = SerialUtil.readSmallUnsignedInt(in);
        if (len != 0) {
            m_values = new Object[len];
        }
    }

    /**
     * Has to be called in the same order as the conditions were written, so that each one reads
     * its own values from inBuf. An unknown field id throws IllegalArgumentException, and an
     * IOException is rethrown as its cause. Once the field is resolved, further calls do nothing.
     */
    void readExternalPending(Map recordFields, DataInputBuffer inBuf) throws IllegalArgumentException {
        // Acts only while readExternal left the field id, whether or not values are pending
        // (IS_NULL has none).
        if (m_fieldObj instanceof String) {
            RecordField recordField = (RecordField) recordFields.get(getFieldId());
            if (recordField == null) throw new IllegalArgumentException("Unknown Field");
            try {
                Field field = recordField.getField();
                m_fieldObj = field;
                for (int i = 0;  m_values != null && i < m_values.length;  i++) {
                    m_values[i] = field.read(inBuf);
                }
            } catch (IOException exc) {
                throw ((IllegalArgumentException) new IllegalArgumentException().initCause(exc));
            }
        }
    }

    static final long serialVersionUID = 3L;
}

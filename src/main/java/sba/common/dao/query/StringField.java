/*
 * Implements a STRING Field with a maximum length. validate adds a length check to the base class
 * check, and values move to and from JDBC ResultSets and data streams as strings through
 * SerialUtil's string encoding. The length is serialized after the base class state, and
 * subtypeReadExternal reads it back in that same order on an instance created by newInstance.
 */
package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

public final class StringField extends Field {
    
    /**
     * Maximum length in chars; it is not final because subtypeReadExternal sets it on an instance
     * built by the no-argument constructor.
     */
    private int m_length;

    public StringField(String id, Message description, int length) {
        super(id, description);
        m_length = length;
    }
    
    @Override
    public FieldType getType() {
        return FieldType.STRING;
    }
    
    public int getLength() {return m_length;}
    
    /**
     * The length check runs only when super.validate returns null. For example, with a length of
     * 10, an 11-character value gets "Value too long".
     */
    public String validate(Object value) {
        String msg = super.validate(value);
        if (msg == null) {
            int len = ((String) value).length();
            if (len > m_length) {
                msg = getIllegalValueMessage(value, "Value too long");
            }
        }
        return msg;
    }

    @Override
    public String toString(Object value) {
        // Returns the value itself through a cast, with no formatting.
        return (String) value;
    }

    public String toString() {
        Object[] attrValPairs = {
            "id", getId(),
            "description", getDescription(),
            "type", getType().getDescription(),
            "length", new Integer(m_length)};
        return StringUtil.toString(getClass(), attrValPairs);
    }

    /**
     * Package-private constructor used by newInstance before subtypeReadExternal fills in the
     * state.
     */
    StringField() {}
    
    /*override*/
    Field newInstance() {
        return new StringField();
    }
    
    /*override*/
    void subtypeWriteExternal(GroupSharedObjectOutput sharedOut) throws IOException {
        // Base state goes first, then the length, matching subtypeReadExternal.
        super.subtypeWriteExternal(sharedOut);
        SerialUtil.writeSmallUnsignedInt(sharedOut.getObjectOutput(), m_length);
    }
    
    /*override*/
    void subtypeReadExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
        super.subtypeReadExternal(sharedIn);
        m_length = SerialUtil.readSmallUnsignedInt(sharedIn.getObjectInput());
    }

    
    // ResultSet support
    
    /*override*/
    Object map(ResultSet rs, int columnIndex) throws SQLException {
        // ResultSet.getString returns null for an SQL NULL column.
        return rs.getString(columnIndex);
    }
    
    /*override*/
    void write(DataOutput dataOutput, ResultSet rs, int columnIndex) throws IOException, SQLException {
        SerialUtil.writeString(dataOutput, rs.getString(columnIndex));
    }
    
    /*override*/
    void write(DataOutput dataOutput, Object value) throws IOException {
        SerialUtil.writeString(dataOutput, (String) value);
    }
    
    /*override*/
    Object read(DataInput dataInput) throws IOException {
        return SerialUtil.readString(dataInput);
    }
    
    /*override*/
    Class[] getValidClasses() {return VALID_CLASSES;}            

    private static final Class[] VALID_CLASSES = {String.class};
}

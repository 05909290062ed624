package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.util.Message;

/**
 * SBA implementation for <code>java.sql.Types.BOOLEAN</code>.
 */
public final class BooleanField
    extends Field
{
    /**
    * Constructs a new field of type <code>BOOLEAN</code>.
    *
    * @param id name of field
    * @param description description (with locale support) of the field
    * @exception NullPointerException if <code>id</code> or
    *   <code>description</code> is null
    */
    public BooleanField(String id, Message description)
    {
        super(id, description);
    }

    /**
    * Returns the type of the field.
    *
    * @return <code>FieldType.BOOLEAN</code>
    */
    public FieldType getType()
    {
        return FieldType.BOOLEAN;
    }

    public String toString(Object value)
    {
        if (value == null) {
            return null;
        }
        // A null value gives null, which CsvWriter writes as an empty field.
        return ((Boolean)value).booleanValue() ? "1" : "0";
    }


    /**
     * Used only by newInstance().
     */
    BooleanField() {}

    Field newInstance()
    {
        return new BooleanField();
    }

    Object map(ResultSet rs, int columnIndex)
        throws SQLException
    {
        // getBoolean returns false for SQL NULL, so wasNull() must be checked right after this
        // read and before any other column is read.
        Boolean val = rs.getBoolean(columnIndex) ? Boolean.TRUE : Boolean.FALSE;
        return rs.wasNull() ? null : val;
    }

    void write(DataOutput dataOutput, ResultSet rs, int columnIndex)
        throws SQLException, IOException
    {
        // -1 for null, 1 for true, 0 for false
        byte val = rs.getBoolean(columnIndex) ? (byte)1 : (byte)0;
        // Same rule as in map(): wasNull() refers to the getBoolean call just made.
        if (rs.wasNull()) {
            val = -1;
        }
        dataOutput.writeByte(val);
    }

    /**
     * The encoding must match read(): -1 for null, 0 for false, 1 for true.
     */
    void write(DataOutput dataOutput, Object value)
        throws IOException
    {
        byte val;
        if (value == null) {
            val = -1;
        }
        else {
            val = ((Boolean)value).booleanValue() ? (byte)1 : (byte)0;
        }
        dataOutput.writeByte(val);
    }

    Object read(DataInput dataInput)
        throws IOException
    {
        byte val = dataInput.readByte();
        switch (val) {
            case -1:
                return null;
            case 0:
                return Boolean.FALSE;
            case 1:
                return Boolean.TRUE;
            default:
                // Any other byte means the data was not written by write(). This fails with an
                // AssertionError rather than an IOException.
                throw new AssertionError(val);
        }
    }

    Class[] getValidClasses()
    {
        return VALID_CLASSES;
    }

    private static final Class[] VALID_CLASSES = { Boolean.class };
}

package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import sba.common.io.SerialUtil;
import sba.common.util.DateUtil;
import sba.common.util.Message;

/**
   <code>Field</code> to hold a date and time plus milliseconds as a
   <code>Calendar</code> object.<p>
*/
public final class TimestampField extends Field {

    /**
       Construct field.

       @param id field identifier.
       @param description message to be displayed.
    */
    public TimestampField(String id, Message description) {
        super(id, description);
    }

    /**
       Return the type of this field.

       @return the type of this field.
    */
    public FieldType getType() {
        return FieldType.TIMESTAMP;
    }

    /**
       Returns a String representation of the value.

       @param value value to be converted into string.
       @return a string representation of the value.
    */
    public String toString(Object value) {
        // Uses the same format code that ExceptionUtil uses for log ids.
        return DateUtil.fastDateFormat(
            (Calendar) value, 7
            );
    }


    //-------------------------------------------------------------------------
    // Implementation of Field abstract methods.
    //-------------------------------------------------------------------------

    TimestampField() {
    }

    Field newInstance() {
        return new TimestampField();
    }

    /**
     * The column is read as a Timestamp, so milliseconds are kept before it is turned into a
     * Calendar.
     */
    Object map(ResultSet rs, int columnIndex) throws SQLException {
        return DateUtil.toCalendar(rs.getTimestamp(columnIndex));
    }

    void write(
        DataOutput dataOutput, ResultSet rs, int columnIndex
        ) throws SQLException, IOException {
        // Writes straight from the result set without building a Calendar. read() relies on both
        // write overloads producing what SerialUtil.readTimestamp consumes.
        Timestamp tstamp = rs.getTimestamp(columnIndex);
        SerialUtil.writeTimestamp(dataOutput, tstamp);
    }

    void write(DataOutput dataOutput, Object value) throws IOException {
        SerialUtil.writeTimestamp(dataOutput, (Calendar) value);
    }

    Object read(DataInput dataInput) throws IOException {
        return SerialUtil.readTimestamp(dataInput);
    }

    // Implementation of Field abstract methods (end).

    Class[] getValidClasses() {
        return VALID_CLASSES;
    }

    /**
     * Calendar is the only accepted value class for this field.
     */
    private static final Class[] VALID_CLASSES = new Class[] {
        Calendar.class
    };
}

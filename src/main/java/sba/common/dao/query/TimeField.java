package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import sba.common.io.SerialUtil;
import sba.common.util.DateUtil;
import sba.common.util.Message;

/**
   <code>Field</code> to hold only the time of a <code>Calendar</code>.<p>
*/
public final class TimeField extends Field {

    /**
       Construct field.

       @param id field identifier.
       @param description message to be displayed.
    */
    public TimeField(String id, Message description) {
        super(id, description);
    }

    /**
       Return the type of this field.

       @return the type of this field.
    */
    public FieldType getType() {
        return FieldType.TIME;
    }

    /**
       Returns a String representation of the value.

       @param value value to be converted into string.
       @return a string representation of the value.
    */
    public String toString(Object value) {
        return DateUtil.fastDateFormat(
            (Calendar) value, 2
            );
    }


    //-------------------------------------------------------------------------
    // Implementation of Field abstract methods.
    //-------------------------------------------------------------------------

    TimeField() {
    }

    Field newInstance() {
        return new TimeField();
    }

    /**
     * Converts the Calendar to the JDBC time value that is bound to a statement. A value that is
     * not a Calendar fails with ClassCastException.
     */
    Object toJdbcValue(Object val) {
        return DateUtil.toTime((Calendar) val);
    }

    /**
     * The column is read as java.sql.Time and turned into a Calendar, so mapped values have the
     * class that toJdbcValue and both write methods expect.
     */
    Object map(ResultSet rs, int columnIndex) throws SQLException {
        return DateUtil.toCalendar(rs.getTime(columnIndex));
    }

    void write(
        DataOutput dataOutput, ResultSet rs, int columnIndex
        ) throws SQLException, IOException {
        // Writes straight from the result set without building a Calendar. read() relies on both
        // write overloads producing what SerialUtil.readTime consumes.
        Time time = rs.getTime(columnIndex);
        SerialUtil.writeTime(dataOutput, time);
    }

    void write(DataOutput dataOutput, Object value) throws IOException {
        SerialUtil.writeTime(dataOutput, (Calendar) value);
    }

    Object read(DataInput dataInput) throws IOException {
        return SerialUtil.readTime(dataInput);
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

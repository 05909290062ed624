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
 * SBA implementation for <code>java.sql.Types.TIMESTAMP</code>.
 */
public final class DateTimeField
    extends Field
{
    /**
    * Constructs a new field of type <code>DATE_TIME</code>.
    *
    * @param id name of field
    * @param description description (with locale support) of the field
    * @exception NullPointerException if <code>id</code> or
    *   <code>description</code> is null
    */
    public DateTimeField(String id, Message description)
    {
        super(id, description);
    }

    /**
    * Returns the type of the field.
    *
    * @return <code>FieldType.DATE_TIME</code>
    */
    public FieldType getType()
    {
        return FieldType.DATE_TIME;
    }

    public String toString(Object value)
    {
        // format 3: date and time
        return DateUtil.fastDateFormat((Calendar)value, 3);
    }


    DateTimeField() {}

    Field newInstance()
    {
        return new DateTimeField();
    }

    Object map(ResultSet rs, int columnIndex)
        throws SQLException
    {
        // Only map() clears milliseconds. Both write paths pass the value to SerialUtil as they
        // received it.
        Calendar cal = DateUtil.toCalendar(rs.getTimestamp(columnIndex));

        // Set milliseconds to 0
        if (cal != null) {
            // A NULL column gives no calendar, so milliseconds are cleared only when one is
            // present.
            cal.set(Calendar.MILLISECOND, 0);
        }

        return cal;
    }

    void write(DataOutput dataOutput, ResultSet rs, int columnIndex)
        throws SQLException, IOException
    {
        Timestamp tstamp = rs.getTimestamp(columnIndex);
        SerialUtil.writeDateTime(dataOutput, tstamp);
    }

    void write(DataOutput dataOutput, Object value)
        throws IOException
    {
        SerialUtil.writeDateTime(dataOutput, (Calendar)value);
    }

    Object read(DataInput dataInput)
        throws IOException
    {
        return SerialUtil.readDateTime(dataInput);
    }

    Class[] getValidClasses()
    {
        return VALID_CLASSES;
    }

    private static final Class[] VALID_CLASSES = new Class[] { Calendar.class };
}

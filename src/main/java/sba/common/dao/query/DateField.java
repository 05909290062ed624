package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import sba.common.io.SerialUtil;
import sba.common.util.DateUtil;
import sba.common.util.Message;

/**
 * SBA implementation for <code>java.sql.Types.DATE</code>.
 */
public final class DateField
    extends Field
{
    /**
    * Constructs a new field of type <code>DATE</code>.
    *
    * @param id name of field
    * @param description description (with locale support) of the field
    * @exception NullPointerException if <code>id</code> or
    *   <code>description</code> is null
    */
    public DateField(String id, Message description)
    {
        super(id, description);
    }

    /**
    * Returns the type of the field.
    *
    * @return <code>FieldType.DATE</code>
    */
    public FieldType getType()
    {
        return FieldType.DATE;
    }

    /**
     * Casts to Calendar, so any other value type throws a ClassCastException.
     */
    public String toString(Object value)
    {
        // format 1: date only
        return DateUtil.fastDateFormat((Calendar)value, 1);
    }


    DateField() {}

    Field newInstance()
    {
        return new DateField();
    }

    Object toJdbcValue(Object val)
    {
        // JDBC binding takes a java.sql.Date, so the Calendar is converted first.
        return DateUtil.toSqlDate((Calendar)val);
    }

    Object map(ResultSet rs, int columnIndex)
        throws SQLException
    {
        // Values leave this field as Calendar, the only class listed in VALID_CLASSES.
        return DateUtil.toCalendar(rs.getDate(columnIndex));
    }

    void write(DataOutput dataOutput, ResultSet rs, int columnIndex)
        throws SQLException, IOException
    {
        // This overload writes the java.sql.Date from the result set, the other writes a Calendar.
        // read() must be able to read both.
        Date date = rs.getDate(columnIndex);
        SerialUtil.writeDate(dataOutput, date);
    }

    void write(DataOutput dataOutput, Object value)
        throws IOException
    {
        SerialUtil.writeDate(dataOutput, (Calendar)value);
    }

    Object read(DataInput dataInput)
        throws IOException
    {
        return SerialUtil.readDate(dataInput);
    }

    Class[] getValidClasses()
    {
        return VALID_CLASSES;
    }

    private static final Class[] VALID_CLASSES = new Class[] { Calendar.class };
}

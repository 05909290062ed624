package sba.common.dao.query;

/**
 * An exception of this kind is thrown, if an enumeration class
 * is not a subtype of
 * <code>sba.common.util.Enum</code> or does not fulfill the
 * requirements for enumeration classes.
 *
 * @see sba.common.util.Enum
 */
public final class EnumClassException
    extends Exception
{
    /**
    * Constructs an enumeration class exception.
    *
    * @param message message describing the exception
    */
    public EnumClassException(String message)
    {
        // The message is passed on unchanged. EnumType.readExternal reuses it as the text of a
        // ClassNotFoundException.
        super(message);
    }

}

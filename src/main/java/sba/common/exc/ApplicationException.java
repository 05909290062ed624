package sba.common.exc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Locale;

import sba.common.util.Message;

/**

   This is the base class for all the exceptions intended to be shown
   to the user.<p>

   @see SystemException

   @display.name ApplicationException
   @display.package sba.common.exc
 */
public class ApplicationException extends Exception {


    /**
       Construct exception with a localized message.

       @param message exception localized message.
     */
    public ApplicationException(Message message) {
        this(null, null, message);
    }

    /**
       Construct exception with a localized message.

       @param message exception localized message.
       @param exc exception cause.
     */
    public ApplicationException(Message message, Throwable exc) {
        this(null, exc, message);
    }

    /**
       Construct exception with a detailed message.  The detailed
       message is meant to be logged and not shown to the
       user because does not fulfill any locale restrictions.

       @param messageString exception detailed message.
     */
    public ApplicationException(String messageString) {
        this(messageString, null, null);
    }

    /**
       Construct exception with a detailed message.  The detailed
       message is meant to be logged and not shown to the
       user because does not fulfill any locale restrictions.

       @param messageString exception detailed message.
       @param exc exception cause.
     */
    public ApplicationException(String messageString, Throwable exc) {
        this(messageString, exc, null);
    }


    /**
       Does not refill the stack trace; it is filled once when the
       exception is constructed.

       @return the reference to this exception.
    */
    public Throwable fillInStackTrace() {
        // Throwable's constructor calls this overridable method, and here it does nothing. The
        // trace is therefore recorded only by the explicit super.fillInStackTrace() in the private
        // constructor, and rethrowing keeps the original trace.
        return this;
    }

    public String getMessage() {
        return getMessage(null);
    }

    /**
       Returns specific message for the given locale.

       @param locale specifies the format of the returned message.
       @return the exception specific message, optionally translated.
    */
    public String getMessage(Locale locale) {
        // With a Message, the locale selects the translation; getMessage() passes null. Without a
        // Message, the detail string is returned, which may be null.
        return (m_message == null)
            ? super.getMessage()
            : m_message.getMessage(locale)
            ;
    }

    /**
       Returns the locale independent message associated with this
       exception.  This message is shown to final user.

       @return the message associated with this exception.
    */
    public Message getMessageObject() {
        return m_message;
    }

    public String toString() {
        // m_logId is non-null only for subclasses that implement LoggableException and have no
        // LoggableException cause.
        String str = super.toString();
        if (m_logId != null) {
            str = ExceptionUtil.toString(str, m_logId);
        }

        return str;
    }


    //-----------------------------------------------------------------
    // Private attributes and methods.
    //-----------------------------------------------------------------

    private ApplicationException(
        String messageString, Throwable exc, Message message
        ) {
        super(messageString, exc);

        // record the stack trace once.
        super.fillInStackTrace();

        m_message = message;
        // The id is computed after super() has set the cause, so the cause chain can be inspected.
        // The trace is already filled, so the log entry includes it.
        m_logId = ExceptionUtil.newLogId(this);
        ExceptionUtil.log(this, m_logId);
    }

    private Message m_message;

    private String m_logId;

    private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // The exception is logged again after deserialization with the sender's id, so the same id
        // appears in the logs of both VMs.
        ExceptionUtil.log(this, m_logId);
    }
}

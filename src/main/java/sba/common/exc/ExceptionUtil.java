package sba.common.exc;

import java.net.InetAddress;
import java.util.GregorianCalendar;

import sba.common.util.DateUtil;
import sba.common.util.StringUtil;

/**

   Exceptions utilities can only be accessed by classes in this
   package.<p>

*/
final class ExceptionUtil {


    private static final String sm_hostName;

    static {
        // The host name is looked up once. Any failure, of any Throwable type, leaves the fallback
        // name.
        String hostName = "unknown_host";
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (Throwable ignored) {
        } finally {
            sm_hostName = hostName;
        }
    }

    /**
       Generates a hopefully unique id.  It will be mostly unique while
       the current VM stays up. <p>

       The generated identifier has the form

       <blockquote>host stamp</blockquote>

       Where "host" is the name of the host running the VM, and the
       "stamp" is the current date and time with milliseconds.<p>

       No id is generated if the exception is not a
       <code>LoggableException</code> or one of its causes is.

       @return String key generated, or null.
    */
    public static String newLogId(Throwable exc) {
        String logId = null;
        if (exc instanceof LoggableException) {
            // look for a LoggableException cause; if there is one, it
            // already got an id and this exception gets none.
            Throwable cause = exc.getCause();
            // If any cause in the chain is a LoggableException, that cause already received an id.
            // This exception then gets null and is neither logged nor prefixed.
            while (
                cause != null && !(cause instanceof LoggableException)
                ) {
                cause = cause.getCause();
            }

            if (cause == null) {
                // generate a new unique id on this host.
                GregorianCalendar cal = new GregorianCalendar();
                // The id is the host name, a space and the current time. Two exceptions created in
                // the same millisecond on one host get equal ids.
                logId = DateUtil.fastDateFormat(
                    cal, 7
                    );
                logId = StringUtil.concat(sm_hostName, " ", logId);
            }
        }
        return logId;
    }

    /**
       Prefixes the string with the log id, if there is one.

       @return the prefixed string.
    */
    public static String toString(String str, String logId) {
        if (logId != null) {
            // For example, "msg" becomes "[host stamp] msg".
            str = StringUtil.concat("[", logId, "] ", str);
        }

        return str;
    }

    /**
       Logs the exception if it has a log id.

       @param exc exception to be logged.
    */
    public static void log(Throwable exc, String logId) {
        // A null id means nothing is logged.
        if (logId != null) {
            ExceptionLogger.getInstance().log(exc);
        }
    }

    private ExceptionUtil() {
    }
}

package sba.common.exc;

import java.io.IOException;
import java.io.ObjectInputStream;

import sba.common.util.StringUtil;
import sba.common.util.SystemFlags;

/**

   This is the basic type of exception to be managed internally by the base
   components or internal application modules.<p>

   A system exception gets a unique id and is logged unless one of its
   causes is already a <code>LoggableException</code>.

*/
public class SystemException extends RuntimeException
    implements LoggableException {

    public SystemException(String msg) {
        this(msg, (Throwable) null);
    }

    public SystemException(Throwable cause) {
        this(null, cause);
    }

    public SystemException(String msg, Throwable cause) {
        // The cause is replaced before it is stored, so the exception can be serialized to a VM
        // that lacks the cause's class.
        super(msg, getSerializableCause(cause));

        // record the stack trace once.
        super.fillInStackTrace();

        m_logId = ExceptionUtil.newLogId(this);
        ExceptionUtil.log(this, m_logId);
    }


    public Throwable fillInStackTrace() {
        return this;
    }

    public String getMessage() {
        // This always returns the fixed text. The detail message appears only in toString, which
        // reads super.getMessage().
        return "Error de sistema";
    }

    public String toString() {
        String str = super.toString();

        String msg = super.getMessage();
        if (msg != null) {
            str = StringUtil.concat(str, ": ", msg);
        }

        if (m_logId != null) {
            str = ExceptionUtil.toString(str, m_logId);
        }

        return str;
    }

    /**
       Returns a boolean indicating if this SystemException
       was originated in a remote VM.

       @return the boolean indicating if this was originated on remote VM.
     */
    public boolean isRemoteOrigin() {
        return m_remoteOrigin;
    }


    //-----------------------------------------------------------------
    // Private attributes and methods.
    //-----------------------------------------------------------------

    static final Throwable getSerializableCause(Throwable cause) {
        // Replacement happens only on the server side and never for a SystemException cause. A
        // chain in which every class is from a standard package is kept as it is.
        if (cause != null && SystemFlags.isServerSide() && !(cause instanceof SystemException)) {
            if (!isStandardClass(cause)) {
                cause = new SerializableCause(cause);
            }
        }
        return cause;
    }

    private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Marks copies read from a stream as remote; a locally constructed exception keeps false.
        m_remoteOrigin = true;
        ExceptionUtil.log(this, m_logId);
    }

    private boolean m_remoteOrigin = false;

    private String m_logId;


    /**
     * Returns true only when every throwable in the cause chain has a class name starting with one
     * of sm_standardPackages. The first non-matching class makes it false.
     */
    private static final boolean isStandardClass(Throwable cause) {
        boolean standard = true;
        while (cause != null) {
            String name = cause.getClass().getName();
            boolean partial = false;
            for (int i = 0; i < sm_standardPackages.length; i++) {
                String prefix = sm_standardPackages[i];
                if (name.startsWith(prefix)) {
                    cause = cause.getCause();
                    partial = true;
                    break;
                }
            }
            if (!partial) {
                standard = false;
                break;
            }
        }
        return standard;
    }

    private static final String[] sm_standardPackages = new String[] {
        "java.", "javax.naming.", "javax.security.auth."
    };


    /**
       Stands in for a cause whose class is not from a standard package,
       keeping its message, stack trace and string form.
    */
    private static final class SerializableCause extends Throwable {

        public SerializableCause(Throwable exc) {
            // The original's message, stack trace and string form are copied. Its cause goes
            // through getSerializableCause too, so nested non-standard causes are also replaced.
            super(exc.getMessage(), getSerializableCause(exc.getCause()));
            setStackTrace(exc.getStackTrace());
            m_toString = exc.toString();
        }

        public String toString() {
            return m_toString;
        }

        private String m_toString;
    }

}

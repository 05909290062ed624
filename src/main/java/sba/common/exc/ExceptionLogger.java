package sba.common.exc;

import sba.common.util.ClassUtil;
import sba.common.util.StringUtil;

/**
   This is the basic type of ExceptionLogger.<p>

   The sub-class to be used as singleton must be an explicit value
   replacing this "exception.logger" system property, which shouldn't
   be null or an empty string, otherwise it will use the
   DefaultExceptionLogger implementation.<p>

   Every sub-class must provide a default constructor.<p>

   @display.hidden true
*/
public abstract class ExceptionLogger {

    /**
       Name of the system property used to configured the default
       ExceptionLogger to be instantiated by the system.
     */
    public static final String LOGGER_PROPERTY = "exception.logger";

    private static final ExceptionLogger sm_instance;


    // Static initialization

    static {
        ExceptionLogger instance = null;
        Exception instantiationExc = null;

        // Only a class name that is still non-null after trimming is loaded. Otherwise
        // DefaultExceptionLogger is used.
        String className = System.getProperty(LOGGER_PROPERTY);
        className = StringUtil.trim(className);

        try {
            // Uses a class different from this, which will be used as
            // singleton.
            if (className != null) {
                // newInstance needs an accessible no-argument constructor; without one it ends in
                // InstantiationException or IllegalAccessException.
                Class loggerClass = ClassUtil.forName(className, null);
                instance = (ExceptionLogger) loggerClass.newInstance();
            }
        } catch (ClassNotFoundException exc) {
            instantiationExc = exc;
        } catch (ExceptionInInitializerError exc) {
            // An Error thrown by the logger class's static initializer is rethrown. Anything else
            // is kept and logged through the fallback logger.
            Throwable throwable = exc.getException();
            if (throwable instanceof Error) {
                throw (Error) throwable;
            }
            // Checked Exceptions whatsoever can get there
            instantiationExc = (Exception) throwable;
        } catch (IllegalAccessException exc) {
            instantiationExc = exc;
        } catch (InstantiationException exc) {
            instantiationExc = exc;
        } catch (ClassCastException exc) {
            // The message names the configured class, so the log shows which class was not an
            // ExceptionLogger.
            instantiationExc = new ClassCastException(className);
        } finally {
            // Assigned in finally so that the final field is set on every path, with
            // DefaultExceptionLogger as the fallback.
            if (instance == null) {
                instance = new DefaultExceptionLogger();
            }
            sm_instance = instance;

            if (instantiationExc != null) {
                // Failures are reported only after sm_instance is set, through whichever logger
                // was installed.
                ExceptionLogger.sm_instance.log(instantiationExc);
            }
        }
    }


    /**
       Every ExceptionLogger must implement this method, which is
       used by <code>ExceptionUtil</code> class.

       @param exc exception to be logged.
     */
    public abstract void log(Throwable exc);

    /**
       Get the singleton instance.

       @return the singleton instance.
     */
    public static ExceptionLogger getInstance() {
        return sm_instance;
    }

    /**
       Default constructor required for custom
       implementation of <code>ExceptionLogger</code>.
    */
    protected ExceptionLogger() {
    }
}

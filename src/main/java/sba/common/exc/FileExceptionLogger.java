/*
 * Passes each exception to a java.util.logging logger at SEVERE level, and swallows any failure
 * while logging, so log never throws into exception constructors that reach it through
 * ExceptionUtil.
 */
package sba.common.exc;

import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.logging.LoggerUtil;

/**
   Exceptions are all written/formatted by the Logging system.

   @display.hidden true
*/
public class FileExceptionLogger extends ExceptionLogger {

    public void log(Throwable exc) {
        try {
            sm_logger.log(Level.SEVERE, null, exc);
        } catch (Throwable ignoredExc) {
        }
    }


    private static final Logger sm_logger = LoggerUtil.getLogger(
        FileExceptionLogger.class
        );
}

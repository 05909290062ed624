package sba.common.exc;

/**
   This class is useful to provide Exception logging to system console.
   To use it, define value of system property
   <code>exception.logger</code> to be
   <code>sba.common.exc.SysErrExceptionLogger</code>.

   @display.name SysErrExceptionLogger
   @display.package sba.common.exc
*/
public class SysErrExceptionLogger extends ExceptionLogger {

    public void log(Throwable exc) {
        // Needs no setup beyond setting exception.logger to this class name. Output goes only to
        // standard error.
        exc.printStackTrace(System.err);
    }
}

package sba.common.exc;

/**
   Default logging system.
   Basically redirects the exceptions to the logging system.

   @display.hidden true
*/
public final class DefaultExceptionLogger extends FileExceptionLogger {

}

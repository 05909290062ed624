package sba.common.exc;

/**

   Marker interface for exceptions that get a log id and are logged.

*/
public interface LoggableException {

}

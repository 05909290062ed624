package sba.common.resource;

/**
 * Es el tipo de excepción lanzada en caso de detectarse algún error relacionado
 * con el modo de utilización de {@link UserTransaction}.
 */
public class UserTransactionException extends ResourceException {
    /**
     * Construye un objeto con una causa especificada.
     * @param cause Causa.
     */
    public UserTransactionException(Exception cause) {
        // Only the cause is passed to ResourceException.
        super(cause);
    }
}

/*
 * Supplies principal and credentials objects that ServiceFactory passes only to EJB-backed service
 * handlers.
 */
package sba.common.service;

public interface ServiceAuthenticationHandler {
    public Object getPrincipal();
    
    public Object getCredentials();
}

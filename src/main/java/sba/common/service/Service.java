package sba.common.service;

import java.io.Serializable;

import sba.common.util.Closeable;

/**
 * ServiceFactory casts every proxy to this type, so each service interface must extend it.
 */
public interface Service extends Closeable, Serializable {
    /**
     * Cierra el servicio, lo que implica entre otras cosas, la ejecución del
     * método {@link ServiceContext#destroy ServiceContext.destroy} e invalida la instancia
     * de la referencia (cualquier intento posterior de invocar uno de sus
     * métodos devolverá una excepción <code>IllegalStateException</code>).
     */
    public void close();
}

package sba.common.service;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;

/**
 * Define métodos para el administrador de objetos iteradores sobre los datos,
 * los cuales son registrados automáticamente por los métodos de los
 * servicios, y removidos, cerrados, y/o restablecidos (cada objeto iterador
 * registrado es cerrado naturalmente por el método que lo devolvió o por el
 * método {@link Service#close close}).
 */
public interface DataIteratorsManager {
    /**
     * Registra un objeto iterador sobre los datos, el cual se cerrará
     * naturalmente por el método que lo devolvió o por el método {@link
     * Service#close close}).
     * 
     * @param dataIterator Iterador sobre los datos a registrar.
     * 
     * @return Mismo valor de entrada.
     */
    public DataIterator register(DataIterator dataIterator) throws DaoException;

    /**
     * Devuelve el número actual de iteradores registrados.
     *
     * @return Número de iteradores registrados.
     */
    public int size();
    
    /**
     * Cierra todos los iteradores registrados, y remueve las referencias.
     */
    public void close();
}

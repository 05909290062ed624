package sba.common.service;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;

/**
 * Administrador de objetos iteradores sobre los datos para servicios
 * <em>no-persistentes</em>, de manera que las referencias son mantenidas mediante
 * referencias suaves de Java, lo que permite la liberación de los objetos iteradores
 * si es necesario (por ejemplo, si se termina el recorrido dentro de la iteración, pero
 * aun no se han cerrado los objetos iteradores).
 */
public final class NonPaginatedDataIteratorsManager implements DataIteratorsManager {    
    /**
     * Registra un objeto iterador sobre los datos, el cual se cerrará
     * naturalmente por el método que lo devolvió o por el método {@link
     * Service#close close}).
     * 
     * @param dataIterator Iterador sobre los datos a registrar.
     * 
     * @return Mismo valor de entrada.
     */
    @Override
    public DataIterator register(DataIterator dataIterator) throws DaoException {
        // Cleared soft references are purged first so the list does not keep growing with
        // reclaimed iterators.
        removeNullRefs();
        
        // Only iterators with rows left are tracked; an exhausted one is returned untracked.
        if (dataIterator.hasNext()) {
            SoftReference ref = new SoftReference(dataIterator);
            m_dataIterators.add(ref);
        }
        
        return dataIterator;
    }

    /**
     * Devuelve el número actual de iteradores registrados.
     *
     * @return Número de iteradores registrados.
     */
    @Override
    public int size() {
        // The count excludes iterators already reclaimed by the garbage collector.
        removeNullRefs();
        return m_dataIterators.size();
    }
    
    /**
     * Cierra todos los iteradores registrados, y remueve las referencias.
     */
    @Override
    public void close() {
        if (m_dataIterators != null) {
            // Closes in reverse registration order; references already cleared are skipped.
            for (int i = m_dataIterators.size() - 1; i >= 0; -- i) {
                SoftReference ref = (SoftReference) m_dataIterators.get(i);
                DataIterator dataIterator = (DataIterator) ref.get();
                
                if (dataIterator != null) {
                    dataIterator.close();
                }
            }
            
            // Dropping the list makes a second close do nothing.
            m_dataIterators = null;
        }
    }
    
    private void removeNullRefs() {
        // Walks backwards so removing an entry does not shift indexes still to be visited.
        for (int i = m_dataIterators.size() - 1; i >= 0; --i) {
            SoftReference ref = (SoftReference) m_dataIterators.get(i);
            
            if (ref.get() == null) {
                m_dataIterators.remove(i);
            }
        }
    }
    
    private ArrayList m_dataIterators = new ArrayList(2);
}

package sba.common.dao;

/**
 * Contenedor de iteradores de datos.
 */
public interface DataIteratorContainer
{

   /**
    * Obtiene la lista de iteradores.
    * @return Lista de iteradores.
    */
   public DataIterator[] getDataIterators();


   /**
    * Actualiza la lista de iteradores.
    * @param dataIterators Lista de iteradores.
    */
   public void setDataIterators( DataIterator[] dataIterators );

}

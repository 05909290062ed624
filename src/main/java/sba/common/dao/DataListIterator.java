package sba.common.dao;

import java.util.NoSuchElementException;

/**
 * Versi&oacute;n bidireccional del iterador.
 */
public interface DataListIterator extends DataIterator
{

   /**
    * Indica si se puede retroceder en la colecci&oacute;n para 
    * tener un dato previo.
    * @return <code>true</code>: hay un dato previo.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public boolean hasPrevious() throws DaoException;


   /**
    * Retrocede en la colecci&oacute;n y retorna el dato apuntado.
    * @return La anterior instancia de la colecci&oacute;n.
    * @throws NoSuchElementException No existe el anterior elemento.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public Object previous() throws NoSuchElementException, DaoException;


   /**
    * Obtiene el próximo índice.
    * @return El próximo índice.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public int nextIndex() throws DaoException;


   /**
    * Obtiene el índice previo.
    * @return El índice previo.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public int previousIndex() throws DaoException;


   /**
    * Indica si la lista está vacía.
    * @return <code>true</code>: lista vacía.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public boolean isEmpty() throws DaoException;


   /**
    * Obtiene un dato según su índice.
    * @param index Índice del dato.
    * @return El dato buscado.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public Object get( int index ) throws DaoException;


   /**
    * Mueve el pointer posicion&aacute;ndose antes del 
    * primer elemento.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public void moveBeforeFirst() throws DaoException;


   /**
    * Mueve el pointer posicion&aacute;ndose despu&eacute;s del 
    * último elemento.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public void moveAfterLast() throws DaoException;

}

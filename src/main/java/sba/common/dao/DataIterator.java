package sba.common.dao;

import java.util.NoSuchElementException;

/**
 * Colecci&oacute;n de datos retornada por un m&eacute;todo, recorrida
 * mediante un iterador.
 */
public interface DataIterator
{

   /**
    * Indica si se puede avanzar en la colecci&oacute;n para 
    * tener un siguiente dato.
    * @return <code>true</code>: hay siguiente dato.
    * @throws DaoException Excepci&oacute;n DAO.
    */
   public boolean hasNext() throws DaoException;


   /**
    * Obtiene el siguiente dato de la colecci&oacute;n.
    * Habitualmente se verifica si existe un elemento
    * siguiente mediante un <code>hasNext</code> y de existir
    * se lo lee mediante un <code>next</code>.
    * @return La siguiente instancia de la colecci&oacute;n.
    * @throws NoSuchElementException No existe el siguiente elemento.
    * @throws DaoException Excepci&oacute;n DAO.
    * @throws TruncatedDataIteratorException L&iacute;mite de registros de la
    * colecci&oacute;n excedido.
    * @see #hasNext()
    */
   public Object next() throws NoSuchElementException, DaoException,
                               TruncatedDataIteratorException;


   /**
    * Informa que el iterador ya no ser&aacute; usado.
    */
   public void close();


   /**
    * Obtiene la cantidad m&aacute;xima de datos en el iterador.
    * @return L&iacute;mite de la cantidad de elementos del iterador.
    */
   public int getMaxSize();


   /**
    * Obtiene la cantidad de datos disponibles para su 
    * lectura antes de llegar al l&iacute;mite de datos establecido
    * para el iterador.
    * @return Cantidad de elementos que retornar&aacute; el iterador.
    */
   public int availableNext();

}

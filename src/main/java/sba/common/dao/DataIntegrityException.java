package sba.common.dao;

/**
 * Excepci&oacute;n de integridad de datos.
 */
public class DataIntegrityException extends DaoException
{

   /** 
    * Crea el objeto envolviendo la excepci&oacute;n.
    * @param exc excepci&oacute;n lanzada.
    */
   public DataIntegrityException( Exception exc )
   {
      // The cause is passed to DaoException unchanged.
      super(exc);
  	}

}

package sba.common.dao;

/**
 * Excepci&oacute;n de integridad referencial.
 * @see DataIntegrityException
 */
public class ReferentialIntegrityException extends DaoException
{

   /** 
    * Crea el objeto envolviendo la excepci&oacute;n.
    * @param exc excepci&oacute;n lanzada.
    */
   public ReferentialIntegrityException( Exception exc )
   {
      // Extends DaoException directly, so catching DataIntegrityException does not catch this
      // type.
      super(exc);
  	}

}

package sba.common.dao;

/**
 * Excepci&oacute;n de restricci&oacute;n "unique constraint".
 * @see DataIntegrityException
 */
public class UniqueConstraintException extends DataIntegrityException
{

   /** 
    * Crea el objeto envolviendo la excepci&oacute;n.
    * @param exc excepci&oacute;n lanzada.
    */
   public UniqueConstraintException( Exception exc )
   {
      // Catching DataIntegrityException also catches this subtype.
      super(exc);
  	}

}

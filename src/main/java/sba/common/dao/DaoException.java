package sba.common.dao;

import sba.common.exc.ApplicationException;

/**
 * Excepci&oacute;n de acceso a datos.
 */
public class DaoException extends ApplicationException
{

   /**
    * Crea el objeto con un mensaje.
    * @param msg mensaje de la excepci&oacute;n.
    */
   public DaoException( String msg )
   {
      super(msg);
   }

   /**
    * Crea el objeto envolviendo la excepci&oacute;n.
    * @param exc excepci&oacute;n lanzada.
    */
   public DaoException( Exception exc )
   {
      super((exc == null) ? null : exc.toString(), exc);
   }

}

package sba.common.dao;

/**
 * Contexto de actualizaci&oacute;n en "batch" (procesamiento en lotes desde el
 * lado cliente) de un objeto de acceso a datos.
 * 
 */
public interface BatchContext
{

   /**
    * Comienza la actualizaci&oacute;n batch.
    * @throws DaoException Excepci&oacute;n del DAO.
    * @throws IllegalStateException Estado inv&aacute;lido para comenzar.
    * @hidden
    */
   public void begin() throws DaoException, IllegalStateException;


   /**
    * Cierra la actualizaci&oacute;n batch.
    * @throws DaoException Excepci&oacute;n del DAO.
    * @throws IllegalStateException Estado inv&aacute;lido para cerrar.
    */
   public void end() throws DaoException, IllegalStateException;

}

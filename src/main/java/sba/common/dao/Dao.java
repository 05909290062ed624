package sba.common.dao;

/**
 * Marcador para cualquier objeto de acceso a datos.
 */
public interface Dao
{

   /**
    * Obtiene el contexto de actualizaci&oacute;n "batch".
    * @return Contexto de actualizaci&oacute;n batch. 
    */
   public BatchContext getBatchContext();

}

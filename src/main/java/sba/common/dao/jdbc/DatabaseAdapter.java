/*
 * Picks a database-specific adapter from the product name that a JDBC connection reports, and
 * falls back to one shared default instance. The adapters are created once in the static block and
 * shared by all callers. The default newDaoException wraps the SQLException in a plain
 * DaoException.
 */
package sba.common.dao.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import sba.common.dao.DaoException;
import sba.common.util.TinyMap;

/**
 * Adaptador dependiente de la base de datos.
 */
class DatabaseAdapter
{

   public DaoException newDaoException( SQLException exc )
   {
      return new DaoException(exc);
   }


    public static DatabaseAdapter getInstance( PreparedStatement stmt )
    {
        DatabaseAdapter instance;
        try
        {
            // A statement is resolved through its connection; if getConnection fails, the default
            // is returned.
            instance = DatabaseAdapter.getInstance(stmt.getConnection());
        }
        catch (SQLException exc)
        {
            instance = null;
        }
        return (instance == null) ? sm_defaultInstance : instance;
    }


   public static DatabaseAdapter getInstance( Connection conn )
   {
      DatabaseAdapter instance;
      try
      {
         // The lookup key is the reported product name. A name that is not registered finds
         // nothing, and so does a metadata failure; both get the default.
         instance = (DatabaseAdapter) sm_adapters
            .get(conn.getMetaData().getDatabaseProductName());
      }
      catch (SQLException exc)
      {
         instance = null;
      }
      return (instance == null) ? sm_defaultInstance : instance;
   }


   private static final DatabaseAdapter sm_defaultInstance;
   private static final TinyMap sm_adapters;
   
   static
   {
      sm_defaultInstance = new DatabaseAdapter();

      sm_adapters = new TinyMap(2);
      sm_adapters.put("Oracle", new OracleAdapter());
      sm_adapters.put("MySQL",  new MySqlAdapter());
   }


}

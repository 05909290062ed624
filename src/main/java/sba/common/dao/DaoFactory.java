package sba.common.dao;

import java.util.HashMap;

import sba.common.factory.BaseFactory;
import sba.common.factory.FactoryException;
import sba.common.factory.FactoryUtil;
import sba.common.util.StrongReferences;
import sba.common.xml.MapHandler;
import sba.common.xml.XmlException;
import sba.common.xml.XmlParser;

/**
 * F&aacute;brica de objetos Dao. Las implementaciones se configuran en el
 * archivo de recursos <code>dao.xml</code>; en su ausencia se usa la
 * implementaci&oacute;n por omisi&oacute;n.
 */
public final class DaoFactory extends BaseFactory
{
   // ----------    procesamiento de recursos    ---------------

   private static final Class DTD_RESOURCE_CLASS = DaoFactory.class;
   private static final String ENCLOSING      = "dao-entry";
   private static final String KEY            = "interface";
   private static final String VALUE          = "implementor";
   private static final String DEFAULT_IMPL_SUBPACKAGE = "jdbc";
   private static final String DEFAULT_IMPL_SUFFIX     = "Jdbc";
   private static final String RESOURCE_NAME     = "dao.xml";
   private static final String DTD_RESOURCE_NAME = "dao.dtd";
   private static final String DTD_SYSTEM_ID     = "file:/"+DTD_RESOURCE_NAME;


   // ------------------------------------------------------
   // -------------------  static access -------------------
   // ------------------------------------------------------

   private static final DaoFactory sm_instance;
   private static final DaoException sm_startupException;

   
   /**
    * Reads dao.xml into implementorsMap and registers it. A parse failure surfaces as a
    * DaoException wrapping the XmlException, and nothing is registered.
    */
   protected DaoFactory() throws DaoException
   {
      super(Dao.class);
      
      HashMap implementorsMap = new HashMap();
      try
      {
         // The handler collects dao-entry elements, using the interface and implementor names as
         // key and value. The DTD is loaded as a resource relative to this class.
         MapHandler handler = new MapHandler(
            DTD_SYSTEM_ID, DTD_RESOURCE_CLASS, DTD_RESOURCE_NAME,
            KEY, VALUE, ENCLOSING,
            implementorsMap
         );
         XmlParser.parse(handler, RESOURCE_NAME, null);
      }
      catch (XmlException exc)
      {
         throw new DaoException(exc);
      }
     
      registerImplementorClasses(implementorsMap);
   }


   /**
    * The static initializer never throws. A failing constructor is kept in sm_startupException, so
    * class loading succeeds and the error appears on the first getInstance call instead.
    */
   static
   {
      DaoFactory instance = null;
      DaoException startupException = null;
      try
      {
         instance = new DaoFactory();
      }
      catch (DaoException exc)
      {
         startupException = exc;
      }
      finally
      {
         // Both finals are assigned in finally, so exactly one of them is non-null whether or not
         // construction failed.
         sm_instance = instance;
         sm_startupException = startupException;
         StrongReferences.add(DaoFactory.class);
      }
   }


   /**
    * Consigue un objeto que implementa la interfaz especificada.
    * <p>Por omisi&oacute;n la implementaci&oacute;n se busca en el subpaquete
    * &quot;{@value sba.common.dao.DaoFactory#DEFAULT_IMPL_SUBPACKAGE}&quot;
    * con el sufijo
    * &quot;{@value sba.common.dao.DaoFactory#DEFAULT_IMPL_SUFFIX}&quot;.
    * Se puede cambiar mediante el archivo de recursos
    * {@value sba.common.dao.DaoFactory#RESOURCE_NAME}.
    * @param interfaceClass Interfaz especificada.
    * @return Objeto soportando la interfaz.
    * @throws DaoException Imposible instanciar una de las clases requeridas.
    * @see sba.common.factory.FactoryUtil
    * @see sba.common.factory.BaseFactory
    */
   public static Dao getInstance( Class interfaceClass ) throws DaoException
   {
      // The same startup exception object is rethrown on every call; the factory is never built
      // again.
      if (sm_startupException != null)
      {
         throw sm_startupException;
      }
      else try
      {
         return (Dao) sm_instance.baseGetInstance(interfaceClass);
      }
      catch (FactoryException exc)
      {
         // Callers only ever see DaoException, never FactoryException.
         throw new DaoException(exc);
      }
   }


   /**
    * Consigue el objeto para el DAO especificado. Este m&eacute;todo
    * es equivalente a
    * <code>getInstance(<i>interfaceClass</i>)</code>.
    * @param interfaceClass Interfaz especificada.
    * @return Objeto soportando la interfaz.
    * @throws DaoException Imposible instanciar el objeto.
    * @see #getInstance(Class)
    */
   public static Dao getDao( Class interfaceClass ) throws DaoException
   {
      return getInstance(interfaceClass);
   }


   /**
    * Default name is the interface composed with subpackage "jdbc" and suffix "Jdbc".
    */
   protected String getDefaultImplementorClass( Class interfaceClass )
   {
      return FactoryUtil.composeClassName(
         interfaceClass, DEFAULT_IMPL_SUBPACKAGE, DEFAULT_IMPL_SUFFIX
      );
   }


}

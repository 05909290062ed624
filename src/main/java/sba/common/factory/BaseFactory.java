package sba.common.factory;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.logging.LoggerUtil;

/**
 * Clase base para las factorías. Se ocupa del ensamblado de la clase de
 * implementación a partir de la interfaz solicitada. Un implementador debe
 * tener un constructor público o un método getInstance estático público; si
 * no tiene ninguno de estos, se lanza una excepción. El objeto extraído es
 * colocado en un diccionario para rápida recuperación posterior.
 * 
 */
public abstract class BaseFactory {
   /** Crea una factoría base con la clase base de la interfaz. */
   protected BaseFactory(Class baseInterfaceClass) {
      m_baseInterfaceClass = baseInterfaceClass;
   }

   /** Retorna una instancia para la clase indicada. */
   protected final Object baseGetInstance(Class interfaceClass)
      throws FactoryException {
      // Each map value is either a cached Constructor or Method, or an implementor class name
      // registered but not yet resolved. A String or a missing entry both mean the lookup has to
      // run. Instances are always created with no arguments.
      Object factoryObject = m_factoryObjects.get(interfaceClass.getName());
      if (factoryObject == null || factoryObject instanceof String) {
         // No hay constructor ni método en caché (puede haber un nombre de clase
         // de implementación registrado); se obtiene el objeto de fábrica y se
         // guarda.
         factoryObject = getFactoryObject(interfaceClass,
            (String)factoryObject);
         // Replaces a registered name with the resolved object so later calls skip reflection.
         // Concurrent first calls may both resolve; the later put simply overwrites the earlier
         // one.
         m_factoryObjects.put(interfaceClass.getName(), factoryObject);
      }

      // Retorne la instancia de implementación.
      return FactoryUtil.getInstanceFromFactoryObject(factoryObject, null);
   }

   /**
    * Registra clases de implementación (interfaz: nombre de la clase de
    * implementación).
    */
   protected final void registerImplementorClasses(Map implementorClasses) {
      // Keys must be interface names as returned by Class.getName(). Values should be implementor
      // class names. Registering again after resolution puts a name back, which forces a new
      // lookup.
      m_factoryObjects.putAll(implementorClasses);
   }

   /**
    * Obtiene la clase de implementación predeterminada a usar para la interfaz
    * especificada. Si retorna nulo, FactoryException será lanzada.
    */
   protected abstract String getDefaultImplementorClass(Class interfaceClass);

   /**
    * Passes no parameter types, so only a no-arg constructor or a no-arg getInstance qualifies.
    */
   private Object getFactoryObject(Class interfaceClass,
      String implementorClassName) throws FactoryException {
      // Determine la clase de implementación predeterminada, si no se
      // especificó ninguna.
      boolean defaultImplementor = false;
      // A null name means nothing was registered for this interface, so the subclass default
      // applies.
      if (implementorClassName == null) {
         defaultImplementor = true;
         implementorClassName = getDefaultImplementorClass(interfaceClass);
         if (implementorClassName == null) {
            throw new FactoryException("ERROR DE IMPLEMENTACIÓN: " +
               getClass().getName() +
               ": retorna clase de implementación por defecto nula");
         }
      }

      // Escriba un mensaje de depuración si está habilitado el registrador.
      if (sm_logger.isLoggable(Level.FINEST)) {
         String msg = "Clase de implementación: {0} ({1})";
         String type = defaultImplementor ? "default" : "especificada explícitamente";
         String args[] = {implementorClassName, type};
         sm_logger.log(Level.FINEST, msg, args);
      }

      // Obtenga el constructor o método getInstance de la clase de implementación.
      return FactoryUtil.getFactoryObject(m_baseInterfaceClass, interfaceClass,
         implementorClassName, null);
   }

   /**
    * Keyed by interface name rather than Class, so registration only needs strings.
    */
   private Map m_factoryObjects = new ConcurrentHashMap(); // InterfaceClassName, (Constructor|Method|ImplementorClassName)
   private Class m_baseInterfaceClass; // Clase de la interfaz base
   private static final Logger sm_logger = LoggerUtil.getLogger(BaseFactory.class);
}
// BaseFactory

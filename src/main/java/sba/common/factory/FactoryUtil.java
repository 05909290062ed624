package sba.common.factory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import sba.common.exc.ExceptionLogger;
import sba.common.exc.SystemException;
import sba.common.util.ClassUtil;
import sba.common.util.StringUtil;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class FactoryUtil {
   /**
    * Verifica si una interfaz es un subtipo de la interfaz especificada.
    * 
    * @param rootInterfaceClass Clase de la interfaz de la familia (no nula).
    * @param interfaceClass Clase de la interfaz solicitada (no nula).
    * @throws IllegalArgumentException Si la clase no es una interfaz o no es un
    *     subtipo de la interfaz base.
    */
   public static void checkInterfaceSubtype(Class rootInterfaceClass,
      Class interfaceClass) throws IllegalArgumentException {
      // A concrete class is rejected here even if it implements the root interface.
      if (!interfaceClass.isInterface()) {
         String msg = StringUtil.concat(interfaceClass.getName(), " is not an interface");
         throw new IllegalArgumentException(msg);
      }

      // Verifique si la interfaz solicitada es para el mismo tipo o subtipo de la
      // interfaz de esta factoría.
      String msg = checkSubtypeOf(interfaceClass, rootInterfaceClass);
      if (msg != null) {
         throw new IllegalArgumentException(msg);
      }
   }

   /**
    * Devuelve una instancia de la clase de implementación.
    * 
    * @param rootInterfaceClass Clase de la interfaz de la familia (no nula).
    * @param interfaceClass Clase de la interfaz solicitada (no nula).
    * @param implementorClassName Nombre de la clase implementación.
    * @param initArgs Argumentos de inicialización.
    * @throws FactoryException Un error de creación de instancia/argumento fue
    *     detectado, por el cual se imposibilita proveer una instancia.
    * @throws IllegalArgumentException Si la interfaz no es un subtipo de la
    *     interfaz base.
    */
   public static Object getInstance(Class rootInterfaceClass,
      Class interfaceClass, String implementorClassName, Object initArgs[])
      throws FactoryException {
      // Encuentre los tipos de los argumentos.
      Class paramTypes[] = ClassUtil.getParameterTypes(initArgs);

      // Obtenga el constructor o método getInstance del implementador.
      Object factoryObject = getFactoryObject(rootInterfaceClass,
         interfaceClass, implementorClassName, paramTypes);

      // Retorne la instancia de implementación.
      return getInstanceFromFactoryObject(factoryObject, initArgs);
   }

   /**
    * Determina el nombre de la clase para <code>baseClass</code> con
    * <code>subpackage</code> entre el nombre del paquete y el nombre base de la
    * clase, y el sufijo adjuntado al nombre base de la clase. Si el subpaquete
    * es nulo, sólo se adjunta el sufijo. Se puede pasar nulo como sufijo.
    */
   public static String composeClassName(Class baseClass, String subpackage,
      String suffix) {
      String baseClassName = baseClass.getName();
      if (subpackage == null) {
         // With no subpackage, only the suffix is added, e.g. a.b.Foo with "Impl" gives
         // a.b.FooImpl.
         return suffix == null ? baseClassName :
            StringUtil.concat(baseClassName, suffix);
      }
      if (suffix == null) {
         suffix = "";
      }
      // Determine la posición del último punto del nombre de la clase.
      int lastDotIndex = baseClassName.lastIndexOf('.');
      // For example, Foo with "impl" and "Impl" gives impl.FooImpl.
      if (lastDotIndex < 0) {
         // La clase base no tiene nombre de paquete.
         return StringUtil.concat(subpackage, ".", baseClassName, suffix);
      }

      // Inserte el subpaquete entre el nombre del paquete y el nombre base de la
      // clase, y adjunte el sufijo para el nombre base de la clase.
      int len = baseClassName.length() + subpackage.length() + 1 + suffix.length();
      // The capacity covers the name, the subpackage, the extra dot and the suffix, so the buffer
      // never grows.
      StringBuffer sb = new StringBuffer(len);
      sb.append(baseClassName);
      // The dot is inserted first; the subpackage is then inserted at the same index, which pushes
      // the dot after it. For a.b.Foo with "impl" and "Impl", lastDotIndex is 3: "a.b..Foo", then
      // "a.b.impl.Foo", then "a.b.impl.FooImpl".
      sb.insert(lastDotIndex + 1, '.');
      sb.insert(lastDotIndex + 1, subpackage);
      sb.append(suffix);
      return sb.toString();
   }

   /**
    * Obtiene el objeto de fábrica desde la clase de implementación y
    * parámetros especificados. Puede devolver un método (para llamar a su método
    * estático getInstance) o un constructor (para crear un nuevo objeto).
    * @throws IllegalArgumentException Si la interfaz no es un subtipo de la
    *     interfaz base.
    */
   public static Object getFactoryObject(Class rootInterfaceClass,
      Class interfaceClass, String implementorClassName, Class paramTypes[])
      throws FactoryException {
      // Asegúrese de que los parámetros sean no nulos.
      if (rootInterfaceClass == null || interfaceClass == null ||
          implementorClassName == null) {
         // Null arguments are a caller error, not a FactoryException.
         throw new IllegalArgumentException();
      }

      // Asegúrese de que la interfaz solicitada sea un subtipo de la interfaz
      // base de esta factoría.
      FactoryUtil.checkInterfaceSubtype(rootInterfaceClass, interfaceClass);

      // Null means a no-arg constructor or getInstance is wanted.
      if (paramTypes == null) {
         paramTypes = ClassUtil.EMPTY_TYPES;
      }
      Class implementorClass;
      try {
         implementorClass = ClassUtil.forName(implementorClassName, interfaceClass);

         // Asegure que la clase sea para el mismo tipo o un subtipo de la
         // interfaz de esta factoría.
         String msg = checkSubtypeOf(implementorClass, interfaceClass);
         if (msg != null) {
            // This escapes as IllegalArgumentException, not FactoryException.
            throw new IllegalArgumentException(msg);
         }
      }
      catch (ClassNotFoundException exc) {
         // getFactoryException rethrows Errors and SystemExceptions itself; only other exceptions
         // come back wrapped.
         throw getFactoryException(exc);
      }
      catch (ExceptionInInitializerError exc) {
         throw getFactoryException(exc);
      }

      // Busque un constructor público con dichos argumentos.
      try {
         // Parameter types must match the declared ones exactly. A constructor wins over
         // getInstance when both exist.
         Constructor constructor = implementorClass.getConstructor(paramTypes);
         int modifiers = constructor.getModifiers();
         if ((modifiers & Modifier.PUBLIC) != 0) {
            return constructor;
         }
      }
      catch (NoSuchMethodException exc) {
      }

      // Si no se pudo encontrar un constructor adecuado, busque un método
      // getInstance(parámetros...) estático.
      try {
         // Obtenga la información del método getInstance y determine si es público
         // y estático.
         Method method = implementorClass.getMethod("getInstance", paramTypes);
         int modifiers = method.getModifiers();
         // getInstance must be both public and static, because it is later invoked without a
         // receiver.
         if ((modifiers & Modifier.PUBLIC) != 0
            && (modifiers & Modifier.STATIC) != 0) {
            // El método implementador getInstance es público, estático. ¿Se
            // retorna un subtipo del tipo esperado?
            Class returnType = method.getReturnType();
            // A getInstance whose declared return type is not the requested interface or a subtype
            // is ignored, so the error below is thrown.
            String msg = checkSubtypeOf(returnType, interfaceClass);
            if (msg == null) {
               return method;
            }
         }
      }
      catch (NoSuchMethodException exc2) {
      }

      // Neither exists.
      StringBuffer sb = new StringBuffer(200);
      sb.append(implementorClass.getName());
      sb.append(" has no 'public constructor' nor 'public static method getInstance' ");
      // The message lists the searched signature so a mismatch in argument types can be seen.
      if (paramTypes.length == 0) {
         sb.append("with no args");
      }
      else {
         sb.append("with the specified args: ");
         ClassUtil.appendParameterTypes(sb, paramTypes);
      }
      throw new FactoryException(sb.toString());
   }

   /**
    * Obtiene y retorna una instancia a partir del objeto de fábrica y
    * parámetros. El objeto de fábrica es un constructor o método (método
    * estático getInstance).
    * 
    * @param factoryObject Objeto usado para crear la instancia. Puede ser un
    *     constructor o un método (método estático 'getInstance').
    * @param initArgs Argumentos de inicialización.
    * @throws FactoryException Un error de creación de instancia/argumento fue
    *     detectado, por el cual se imposibilita proveer una instancia.
    */
   public static Object getInstanceFromFactoryObject(Object factoryObject, Object initArgs[])
      throws FactoryException {
      // Normaliza los argumentos de inicialización.
      initArgs = ClassUtil.getParameterValues(initArgs);

      try {
         // A constructor yields a new object on every call; a method yields whatever getInstance
         // returns.
         if (factoryObject instanceof Constructor) {
            Constructor constructor = (Constructor)factoryObject;
            return constructor.newInstance(initArgs);
         }
         if (factoryObject instanceof Method) {
            Method method = (Method)factoryObject;
            // A null receiver works because only static getInstance methods are ever returned by
            // getFactoryObject.
            return method.invoke(null, initArgs);
         }

         // ¿cómo llegar aquí??
         assert false : factoryObject.getClass().getName();
      }
      catch (IllegalAccessException exc) {
         throw getFactoryException(exc);
      }
      catch (IllegalArgumentException exc) {
         throw getFactoryException(exc);
      }
      catch (InstantiationException exc) {
         throw getFactoryException(exc);
      }
      catch (InvocationTargetException exc) {
         // Carries the exception thrown inside the constructor or getInstance; getFactoryException
         // unwraps it.
         throw getFactoryException(exc);
      }
      catch (ExceptionInInitializerError exc) {
         throw getFactoryException(exc);
      }
      // Reached only with assertions disabled and a factory object that is neither a Constructor
      // nor a Method.
      return null;
   }

   /**
    * Indica si el subtipo es un subtipo del supertipo.
    * 
    * @param subtype Clase a comprobar.
    * @param supertype Clase padre.
    * @return <code>null</code> si el subtipo es un subtipo del supertipo, o
    *     un mensaje de error de otro modo.
    */
   public static String checkSubtypeOf(Class subtype, Class supertype) {
      String msg = null;
      // Returns null on success, so callers test for null, not for a message.
      if (subtype != supertype && !supertype.isAssignableFrom(subtype)) {
         msg = StringUtil.concat(subtype.getName(), " is not a subtype of ",
            supertype.getName());
      }
      return msg;
   }

   static FactoryException getFactoryException(Throwable exc) {
      // Unwraps one level only, exposing the real failure from reflection wrappers.
      if (exc.getCause() != null) {
         exc = exc.getCause();
      }
      // Errors are logged and rethrown as they are, never wrapped.
      if (exc instanceof Error) {
         ExceptionLogger.getInstance().log(exc);
         throw(Error)exc;
      }
      if (exc instanceof SystemException) {
         // SystemException passes through unchanged; it must be unchecked, since this method
         // declares no exceptions.
         throw(SystemException)exc;
      }
      return new FactoryException((Exception)exc);
   }
}
// FactoryUtil

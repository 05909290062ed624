package sba.common.factory;

/**
 * Excepción general para cualquier error que se presente al crear objetos de
 * fábrica.
 * 
 */
public class FactoryException extends Exception {
   /** Crea una excepción para la cadena de aviso dada. */
   public FactoryException(String msg) {
      super(msg);
   }

   /**
    * Crea una excepción enlazada con la causa original desde la otra excepción.
    */
   public FactoryException(Exception cause) {
      // With this constructor, getMessage() returns the cause's toString().
      super(cause);
   }

   /**
    * Crea una excepción enlazada con la causa original desde la otra excepción y
    * el mensaje dado.
    */
   public FactoryException(String msg, Exception cause) {
      super(msg, cause);
   }
}
// FactoryException

/*
 * Represents a result with no data: hasNext is always false, the size limit and the available
 * count are zero, and close does nothing. A single static instance is shared through getInstance,
 * and serialization carries no state.
 */
package sba.common.dao;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.NoSuchElementException;

/**
 * Iterador vacío. Al deserializarse se reemplaza por la instancia
 * compartida.
 */
public class EmptyDataIterator implements DataIterator, Externalizable
{


   public boolean hasNext() throws DaoException
   {
      return false;
   }


   public Object next() throws NoSuchElementException, DaoException,
                               TruncatedDataIteratorException
   {
      // This is reached only without a prior hasNext check, and it returns null rather than
      // throwing.
      return null;
   }


   public void close()
   {
   }


   public int getMaxSize()
   {
      return 0;
   }


   public int availableNext()
   {
      return 0;
   }


   /**
    * The class has no fields, so nothing is read or written. The implicit public no-arg
    * constructor lets Externalizable rebuild the object before readResolve replaces it.
    */
   public void readExternal( ObjectInput input )
      throws IOException, ClassNotFoundException
   {
   }


   public void writeExternal( ObjectOutput output )
      throws IOException
   {
   }


   public static EmptyDataIterator getInstance()
   {
      return sm_instance;
   }


   private Object readResolve()
   {
      return sm_instance;
   }


   // ------------   miembros privados   --------------

   private static final EmptyDataIterator sm_instance = new EmptyDataIterator();
   private static final long serialVersionUID = 1L;

}

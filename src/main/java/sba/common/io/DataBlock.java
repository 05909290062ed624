package sba.common.io;

/**
 * Un nodo de una lista enlazada simple de bloques de bytes.
 * 
 *
 */
public final class DataBlock {
   /**
    * Fixed-size storage; how much of it is filled is tracked by the owner.
    */
   public byte m_bytes[];
   /**
    * Null for the last block.
    */
   public DataBlock m_next; // Próximo en la lista enlazada.

   public DataBlock(int size) {
      m_bytes = new byte[size];
   }
}
// DataBlock

package sba.common.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Implementación eficiente para DataInput con un único arreglo para sus bytes.
 * 
 * 
 */
public final class DataInputBuffer extends AbstractDataInput {
   public byte readByte() throws IOException {
      try {
         // Running past the array is reported as EOFException, with the original exception kept as
         // its cause.
         return m_bytes[m_index++];
      }
      catch (IndexOutOfBoundsException exc) {
         throw (EOFException)new EOFException().initCause(exc);
      }
   }

   /**
    * Lee una longitud n y luego n bytes, y los guarda en el buffer. Retorna
    * nulo si la longitud es 0.
    */
   public static DataInputBuffer readBuffer(DataInput in) throws IOException {
      // Reads the length prefix written by DataOutputBuffer.writeBuffer.
      int len = SerialUtil.readSmallUnsignedInt(in);
      DataInputBuffer dataInputBuffer = null;
      // A zero length yields null, not an empty buffer; callers must check for it.
      if (len != 0) {
         byte bytes[] = new byte[len];
         in.readFully(bytes);
         dataInputBuffer = new DataInputBuffer(bytes);
      }
      return dataInputBuffer;
   }

   private DataInputBuffer(byte bytes[]) {
      // The array is kept as given, not copied.
      m_bytes = bytes;
   }

   private final byte m_bytes[];
   private int m_index;
}
// DataInputBuffer

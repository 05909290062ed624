package sba.common.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Implementación eficiente para DataOutput con una lista simple de arreglos de bytes.
 * 
 * 
 */
public final class DataOutputBuffer extends AbstractDataOutput {
   /**
    * blockSize must be positive, or the first write fails on the empty block.
    */
   public DataOutputBuffer(int blockSize) {
      m_blockSize = blockSize;
      m_head = new DataBlock(m_blockSize);
      m_block = m_head;
   }

   public void writeByte(int val) {
      if (m_index >= m_blockSize) {
         DataBlock previous = m_block;
         m_block = new DataBlock(m_blockSize);
         // Never null, since the constructor always sets m_block.
         if (previous != null) {
            previous.m_next = m_block;
            m_blockCount++;
         }
         m_index = 0;
      }
      m_block.m_bytes[m_index++] = (byte)val;
   }

   public void writeBuffer(DataOutput out) throws IOException {
      // For example, with blockSize 4 and 10 bytes written there are 2 full blocks and m_index is
      // 2, so 4*2+2 = 10.
      int len = m_blockSize * m_blockCount + m_index;
      SerialUtil.writeSmallUnsignedInt(out, len);
      // An empty buffer writes only the zero length, which readBuffer turns into null.
      if (len != 0) { // > 0
         for (DataBlock block = m_head; ;) {
            // Only the last block is partial. A block filled exactly stays last until the next
            // byte arrives, so its m_index equals blockSize.
            len = block.m_next == null ? m_index : m_blockSize;
            out.write(block.m_bytes, 0, len);
            block = block.m_next;
            if (block == null) {
               return;
            }
         }
      }
   }

   private final int m_blockSize;
   private final DataBlock m_head;
   private int m_blockCount;// Número de bloques, excepto el último.
   private DataBlock m_block;
   private int m_index; // Índice en el último bloque o 0 si está vacío.
}
// DataOutputBuffer

/*
 * Reads big-endian integers by building them from bytes that a subclass returns from readByte,
 * most significant byte first. Each multi-byte read calls readByte once per byte, in order. Only
 * the first byte keeps its sign; later bytes are masked to 0..255 so that sign extension cannot
 * spread into the higher bits. The boolean, char, floating-point, line and UTF reads throw
 * AssertionError.
 */
package sba.common.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Provee una implementación para operaciones de lectura binaria. Una
 * subclase sólo tiene que proveer el método de bajo nivel 'readByte()'.
 * 
 */
public abstract class AbstractDataInput implements DataInput {
   public abstract byte readByte() throws IOException;

   public final int readUnsignedByte() throws IOException {
      return 0xFF & readByte();
   }

   public final short readShort() throws IOException {
      // Example: bytes 0xFF then 0x80 give 0xFFFFFF00 | 0x80 = 0xFFFFFF80, which is -128 as a
      // short.
      int val = readByte() << 8;
      val |= 0xFF & readByte();
      return (short)val;
   }

   public final int readUnsignedShort() throws IOException {
      int val = readByte() << 8;
      val |= 0xFF & readByte();
      // The mask keeps the result in 0..65535, so the same bytes 0xFF, 0x80 give 65408.
      return 0xFFFF & val;
   }

   public final int readInt() throws IOException {
      int val = readByte() << 24;
      val |= (0xFF & readByte()) << 16;
      val |= (0xFF & readByte()) << 8;
      val |= 0xFF & readByte();
      return val;
   }

   public final long readLong() throws IOException {
      // The byte is cast to long before the shift because an int shift by 56 would really shift by
      // 24.
      long val = (long)readByte() << 56;
      val |= (long)(0xFF & readByte()) << 48;
      val |= (long)(0xFF & readByte()) << 40;
      val |= (long)(0xFF & readByte()) << 32;
      val |= (long)(0xFF & readByte()) << 24;
      val |= (long)(0xFF & readByte()) << 16;
      val |= (long)(0xFF & readByte()) << 8;
      val |= 0xFF & readByte();
      return val;
   }

   /**
    * Reads and drops each byte. It returns length unchanged, so it never reports a short skip. A
    * read failure ends it with an exception.
    */
   public int skipBytes(int length) throws IOException {
      for (int i = 0; i < length; i++) {
         readByte();
      }
      return length;
   }

   public void readFully(byte b[]) throws IOException {
      for (int i = 0; i < b.length; i++) {
         b[i] = readByte();
      }
   }

   public void readFully(byte b[], int off, int len) throws IOException {
      // Fills b[off] through b[off + len - 1]. A len of 0 reads nothing.
      for (int i = off, end = off + len; i < end; i++) {
         b[i] = readByte();
      }
   }

   public boolean readBoolean() {
      throw new AssertionError();
   }

   public char readChar() {
      throw new AssertionError();
   }

   public double readDouble() {
      throw new AssertionError();
   }

   public float readFloat() {
      throw new AssertionError();
   }

   public String readLine() {
      throw new AssertionError();
   }

   public String readUTF() {
      throw new AssertionError();
   }
}
// AbstractDataInput

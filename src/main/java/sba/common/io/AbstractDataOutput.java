/*
 * Writes big-endian integers by splitting them into bytes, highest first, through the writeByte a
 * subclass supplies. Each call passes the value shifted right, and the receiver keeps only its low
 * eight bits. The boolean, char, floating-point and string writes throw AssertionError carrying
 * the given value.
 */
package sba.common.io;

import java.io.DataOutput;

/**
 * Provee una implementación para operaciones binarias de escrito. Una
 * subclase sólo tiene que proveer el método de bajo nivel 'writeByte(int)'.
 * 
 */
public abstract class AbstractDataOutput implements DataOutput {
   public abstract void writeByte(int val);

   public final void write(int val) {
      writeByte(val);
   }

   public final void writeShort(int val) {
      // Example: 0x1234 sends 0x12, then 0x1234, whose low byte is 0x34.
      writeByte(val >>> 8);
      writeByte(val);
   }

   public final void writeInt(int val) {
      writeByte(val >>> 24);
      writeByte(val >>> 16);
      writeByte(val >>> 8);
      writeByte(val);
   }

   public final void writeLong(long val) {
      // The unsigned shift and then the int cast keep the wanted byte in the low eight bits.
      writeByte((int)(val >>> 56));
      writeByte((int)(val >>> 48));
      writeByte((int)(val >>> 40));
      writeByte((int)(val >>> 32));
      writeByte((int)(val >>> 24));
      writeByte((int)(val >>> 16));
      writeByte((int)(val >>> 8));
      writeByte((int)val);
   }

   public void write(byte[] bytes) {
      for (int i = 0; i < bytes.length; i++) {
         writeByte(bytes[i]);
      }
   }

   /**
    * Writes bytes[off] through bytes[off + len - 1]. A len of 0 writes nothing.
    */
   public void write(byte[] bytes, int off, int len) {
      for (int i = off, end = off + len; i < end; i++) {
         writeByte(bytes[i]);
      }
   }

   public void writeBoolean(boolean v) {
      throw new AssertionError(v);
   }

   public void writeChar(int v) {
      throw new AssertionError(v);
   }

   public void writeDouble(double v) {
      throw new AssertionError(v);
   }

   public void writeFloat(float v) {
      throw new AssertionError(v);
   }
   public void writeBytes(String s) {
      throw new AssertionError(s);
   }

   public void writeChars(String s) {
      throw new AssertionError(s);
   }

   public void writeUTF(String str) {
      throw new AssertionError(str);
   }
}
// AbstractDataOutput

package sba.common.util;

/** Objetos que pueden ser transformados en el Object de JDK para los tipos no primitivos. */
public interface PlainJavaObjectConvertible {
	/** Objeto transformado que es independiente de esta clase. */
	public Object toPlainJavaObject();
}

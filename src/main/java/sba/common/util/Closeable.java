package sba.common.util;

/** Objeto que mantiene recursos no garantizados por el garbage collector */
public interface Closeable {
	/** Libera recursos mantenidos no bajo el control del garbage collector */
	public void close();
}

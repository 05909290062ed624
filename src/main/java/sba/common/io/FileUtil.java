package sba.common.io;

/**
 * Constantes de uso común para los lectores/escritores de archivo.
 * 
 */
public interface FileUtil {
   /** Tamaño del buffer estándar para lecturas/escrituras de archivos, o para leer todos sus bytes. */
   int BUFSIZ = 4096;
}
// FileUtil

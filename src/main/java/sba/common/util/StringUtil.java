package sba.common.util;

import java.lang.reflect.Array;

/** Métodos para manejo de cadenas. */
public final class StringUtil {
	/** Concatena las cadenas dadas; una cadena null se agrega como "null", igual que StringBuffer. */
	public static String concat(String... parts) {
		int len = 0;
		for (int i = 0; i < parts.length; i++)
			len += (parts[i] == null) ? 4 : parts[i].length();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < parts.length; i++)
			sb.append(parts[i]);
		return sb.toString();
	}

	/** Quita los blancos de ambos extremos; retorna null si recibe null o si no queda nada. */
	public static String trim(String str) {
		if (str == null)
			return null;
		str = str.trim();
		return (str.length() == 0) ? null : str;
	}

	/** Deja una sentencia (SQL) en una sola línea: los cortes de línea y tabuladores se cambian por un blanco. */
	public static String squeeze(String str) {
		if (str == null)
			return null;
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			sb.append((c == '\n' || c == '\r' || c == '\t') ? ' ' : c);
		}
		return sb.toString();
	}

	/** Reduce cada secuencia de blancos (incluidos cortes de línea) a un único blanco; null para null. */
	public static String squeezeFully(String str) {
		if (str == null)
			return null;
		return str.replaceAll("\\s+", " ");
	}

	/** Representa un arreglo elemento por elemento, incluso los arreglos anidados; "null" para null. */
	public static String toString(Object[] array) {
		StringBuffer sb = new StringBuffer();
		append(sb, array);
		return sb.toString();
	}

	/** Representa un objeto como "Clase[atributo=valor, ...]"; la clase puede ser null. Los valores pueden ser
	 * arreglos, conjuntos o mensajes. */
	public static String toString(Class clss, Object[] attrValPairs) {
		StringBuffer sb = new StringBuffer();
		if (clss != null)
			sb.append(clss.getName());
		sb.append('[');
		for (int i = 0; i + 1 < attrValPairs.length; i += 2) {
			if (i > 0)
				sb.append(", ");
			sb.append(attrValPairs[i]).append('=');
			append(sb, attrValPairs[i + 1]);
		}
		sb.append(']');
		return sb.toString();
	}

	private static void append(StringBuffer sb, Object value) {
		if (value == null || !value.getClass().isArray()) {
			sb.append(value);
			return;
		}
		sb.append('{');
		int len = Array.getLength(value);
		for (int i = 0; i < len; i++) {
			if (i > 0)
				sb.append(", ");
			append(sb, Array.get(value, i));
		}
		sb.append('}');
	}

	/** No debe crearse este tipo de objetos */
	private StringUtil() {}
}

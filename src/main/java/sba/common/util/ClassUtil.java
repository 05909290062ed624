/*
 * Reflection helpers for calling and describing methods. getParameterTypes and getParameterValues
 * take one argument array, where a NullArgument marks a null of a known type, and turn it into the
 * signature to look up and the values to pass. sortCannonically orders methods by the
 * name-and-types key that getId builds. The append and toString helpers build debug text. forName
 * loads a class through the caller's ClassLoader and falls back to ClassUtil's own loader. The
 * only shared state is the static logger.
 */
package sba.common.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.logging.LoggerUtil;

/** Utilidades de uso genérico para manejo de reflexión.
 * @see StringUtil */
@SuppressWarnings("unchecked")
public final class ClassUtil {
	/** Inútil crear instancias */
	private ClassUtil() {}

	/** Obtiene los tipos de cada uno de los argumentos dados.  Trata {@link NullArgument} especialmente. */
	public static Class[] getParameterTypes(Object[] args) throws IllegalArgumentException {
		// Null or empty input returns the shared EMPTY_TYPES array, so callers must not write into
		// the result.
		if (args == null || args.length == 0)
			return EMPTY_TYPES;

		Class[] paramTypes = new Class[args.length];
		for (int i = 0; i < paramTypes.length; i++) {
			// A plain null has no class to report, so callers pass a NullArgument instead;
			// otherwise this throws IllegalArgumentException.
			if (args[i] == null)
				throw new IllegalArgumentException("Null argument: " + i + "]");

			// The declared type is used, so NullArgument.getInstance(String.class) yields
			// String.class, not NullArgument.class.
			if (args[i] instanceof NullArgument) {
				NullArgument nullArg = (NullArgument) args[i];
				paramTypes[i] = nullArg.getType();
			} else
				paramTypes[i] = args[i].getClass();
		}
		return paramTypes;
	}

	public static final Class[] EMPTY_TYPES = new Class[0];

	/** Trata {@link NullArgument} especialmente */
	public static Object[] getParameterValues(Object[] args) throws IllegalArgumentException {
		if (args == null || args.length == 0)
			return EMPTY_VALUES;

		// The first pass stops at the first NullArgument; paramValues stays null only if none was
		// seen.
		Object[] paramValues = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null)
				throw new IllegalArgumentException("Null argument: " + i + "]");

			if (args[i] instanceof NullArgument) {
				paramValues = new Object[args.length];
				break;
			}
		}
		// With no NullArgument present, the caller's own array is returned, not a copy.
		if (paramValues == null)
			return args;

		// Each NullArgument becomes null, so {"a", NullArgument(Integer)} becomes {"a", null}.
		for (int i = 0; i < args.length; i++)
			paramValues[i] = args[i] instanceof NullArgument ? null : args[i];

		return paramValues;
	}

	public static final Object[] EMPTY_VALUES = new Object[0];

	///////////////////////////////////////////////////////////////////////////

	/** Ordena los métodos canónicamente según su nombre y los tipos de sus parámetros */
	public static void sortCannonically(Method[] methods) {
		// Each id is computed once per method, so the sort compares ready-made strings instead of
		// rebuilding them on every comparison.
		MethodEntry[] methodEntries = new MethodEntry[methods.length];
		for (int i = 0; i < methods.length; i++)
			methodEntries[i] = new MethodEntry(methods[i]);
		// The ids sort in String order, and the result is written back into the caller's array in
		// place.
		Arrays.sort(methodEntries);
		for (int i = 0; i < methods.length; i++)
			methods[i] = methodEntries[i].m_method;
	}

	///////////////////////////////////////////////////////////////////////////

	/** Método ordenable según su identificador */
	private static final class MethodEntry implements Comparable {
		public MethodEntry(Method method) {
			m_id = getId(method);
			m_method = method;
		}

		/** {@inheritDoc} */
		public int compareTo(Object obj) {
			MethodEntry methodEntry = (MethodEntry) obj;
			// Two methods with identical name and parameter types compare equal.
			return m_id.compareTo(methodEntry.m_id);
		}

		///////////////////////////////////////////////////////////////////////

		public String m_id;

		public Method m_method;
	}

	/** Identificador del método formado por su nombre y los tipos de sus parámetros */
	static String getId(Method method) {
		StringBuffer sb = new StringBuffer();
		sb.append(method.getName());
		sb.append(':');

		Class[] params = method.getParameterTypes();
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				sb.append(',');

			Class paramType = params[i];
			// An array is written as its component name and dimension count, so foo(String,
			// int[][]) gives "foo:java.lang.String,int[2]".
			if (!paramType.isArray())
				sb.append(paramType.getName());
			else {
				int paramDim = 0;
				while (paramType.isArray()) {
					paramType = paramType.getComponentType();
					paramDim++;
				}
				sb.append(paramType.getName());
				sb.append('[');
				sb.append(paramDim);
				sb.append(']');
			}
		}
		return sb.toString();
	}

	///////////////////////////////////////////////////////////////////////////

	/** Muestra claramente cada uno de los parámetros en el formato tipo1, tipo2,... */
	public static void appendParameterTypes(StringBuffer sb, Class[] params) {
		for (int i = 0; i < params.length; i++) {
			if (i > 0)
				sb.append(", ");

			Class paramType = params[i];
			if (!paramType.isArray())
				sb.append(paramType.getName());
			else {
				int paramDim = 0;
				while (paramType.isArray()) {
					paramType = paramType.getComponentType();
					paramDim++;
				}
				sb.append(paramType.getName());
				// Unlike getId, the dimension is expanded into "[]" pairs, so int[][] prints as
				// "int[][]".
				while (paramDim-- > 0)
					sb.append("[]");
			}
		}
	}

	/** Muestra los argumentos en la forma arg1, arg2, ... */
	public static void appendArguments(StringBuffer sb, Object[] args) {
		if (args == null)
			return;

		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(", ");

			// Nested Object arrays are recursed into and bracketed. Primitive arrays fall to the
			// else branch and print their own toString.
			if (args[i] instanceof Object[]) {
				sb.append("[ ");
				appendArguments(sb, (Object[]) args[i]);
				sb.append(" ]");
			} else
				sb.append(args[i]);
		}
	}

	///////////////////////////////////////////////////////////////////////////

	/** Muestra el nombre de la clase seguida de la lista de ClassLoader */
	public static void appendClassLoaderList(StringBuffer sb, Object instanceOrClass, boolean verbose) {
		Class clazz;
		if (instanceOrClass instanceof Class)
			clazz = (Class) instanceOrClass;
		else
			clazz = instanceOrClass.getClass();

		sb.append("Class=");
		sb.append(clazz.getName());
		sb.append("; ClassLoader=");
		ClassLoader classLoader = clazz.getClassLoader();
		// Non-verbose output shows only the class's own loader, in class@hash form.
		if (!verbose) {
			sb.append(toDefaultString(classLoader));
			return;
		}

		// This walks from the class's loader up through getParent, with a separator before every
		// entry but the first. It stops after appending a null loader, which toString returns as
		// null and StringBuffer writes as "null".
		for (boolean separator = false;;) {
			if (separator)
				sb.append("  =>  ");
			else
				separator = true;

			sb.append(toString(classLoader));

			if (classLoader == null)
				break;
			classLoader = classLoader.getParent();
		}
	}

	///////////////////////////////////////////////////////////////////////////

	/** Incluye en toString() el contenido de toDefaultString() */
	public static String toString(Object obj) {
		if (obj == null)
			return null;

		String defaultStr = toDefaultString(obj);

		String str = obj.toString();
		// The class@hash prefix is added only when toString lacks it, so an object using Object's
		// default toString is left unchanged.
		if (str.indexOf(defaultStr) < 0)
			str = StringUtil.concat(defaultStr, ":", str);

		return str;
	}

	/** Version diferente de toString() */
	public static String toDefaultString(Object obj) {
		if (obj == null)
			return null;
		// The result has the class@hex-hash form even when the object overrides toString or
		// hashCode.
		return StringUtil
				.concat(obj.getClass().getName(), "@", Integer.toHexString(obj.hashCode()));
	}

	///////////////////////////////////////////////////////////////////////////

	/** Carga una clase con el ClassLoader del objeto o clase dada; si no la encuentra, reintenta con el ClassLoader de
	 * ClassUtil. */
	public static Class forName(String className, Object instanceOrClass)
			throws ClassNotFoundException, ExceptionInInitializerError, LinkageError {
		ClassLoader classLoader;
		// A null instanceOrClass goes straight to ClassUtil's loader.
		if (instanceOrClass == null)
			classLoader = ClassUtil.class.getClassLoader();
		else if (instanceOrClass instanceof Class)
			classLoader = ((Class) instanceOrClass).getClassLoader();
		else
			classLoader = instanceOrClass.getClass().getClassLoader();

		// There are at most two attempts: the chosen loader, then ClassUtil's. When the chosen
		// loader already is ClassUtil's, the first failure is rethrown. Only
		// ClassNotFoundException triggers the retry, and linkage or initializer errors propagate.
		for (;;)
			try {
				if (sm_logger.isLoggable(Level.FINEST)) {
					String msg = StringUtil.concat("Loading class:", className, "; ClassLoader:",
							toDefaultString(classLoader));
					sm_logger.log(Level.FINEST, msg);
				}
				// Passing true runs the class's static initializers on load.
				return Class.forName(className, true, classLoader);
			} catch (ClassNotFoundException exc) {
				if (classLoader == ClassUtil.class.getClassLoader())
					throw exc;
				classLoader = ClassUtil.class.getClassLoader();
			}
	}

	private static final Logger sm_logger = LoggerUtil.getLogger(ClassUtil.class);
}

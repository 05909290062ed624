package sba.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Clona objetos invocando por reflexión el método clone() público declarado en su clase. */
public final class Clonator {
	/** Clona un objeto mediante el método clone() público declarado en la clase del objeto. */
	public Object clone(Object obj) throws CloneNotSupportedException {
		if (obj == null)
			throw new IllegalArgumentException();
		// The method lookup is cached per Clonator and redone only when the object's class differs
		// from the cached method's declaring class.
		init(obj.getClass());
		try {
			return m_cloneMethod.invoke(obj, ClassUtil.EMPTY_VALUES);
		} catch (IllegalAccessException exc) {
			// change(clone) exception to as declared in contract
			throw (CloneNotSupportedException) new CloneNotSupportedException(obj.getClass().getName()).initCause(exc);
		} catch (InvocationTargetException exc) {
			// propagate the clone exception thrown by the invoked method as is
			Throwable targetExc = exc.getTargetException();
			// A CloneNotSupportedException thrown by the target passes through unchanged. Any
			// other failure is wrapped with the class name.
			if (targetExc instanceof CloneNotSupportedException)
				throw (CloneNotSupportedException) targetExc;
			// change(clone) exception to as declared in contract
			throw (CloneNotSupportedException) new CloneNotSupportedException(obj.getClass().getName())
					.initCause(targetExc);
		}
	}

	/** @param cloneableClass
	 *            Clase que declara el método clone() a invocar */
	private void init(Class cloneableClass) throws CloneNotSupportedException {
		if (m_cloneMethod != null && cloneableClass == m_cloneMethod.getDeclaringClass())
			return;

		try {
			// getDeclaredMethod sees only a clone() declared by that exact class, so a class that
			// only inherits a public clone() is rejected.
			m_cloneMethod = cloneableClass.getDeclaredMethod("clone", ClassUtil.EMPTY_TYPES);

			// verify that the declared clone() is public
			if ((m_cloneMethod.getModifiers() & Modifier.PUBLIC) == 0)
				throw new CloneNotSupportedException(cloneableClass.getName()
						+ ": El método clone() debe tener accesibilidad pública");
		} catch (NoSuchMethodException exc) {
			throw (CloneNotSupportedException) new CloneNotSupportedException().initCause(exc);
		}
	}

	private Method m_cloneMethod;
}

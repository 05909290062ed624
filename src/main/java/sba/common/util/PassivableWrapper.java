package sba.common.util;

import java.io.Serializable;
import java.util.HashMap;

import sba.common.exc.SystemException;

/** Envoltura serializable para objetos que no lo son, la cual puede ser "pasivada" o "activada" para controlar cuándo está
 * disponible el objeto envuelto. */
public final class PassivableWrapper implements Serializable {
	/** Asocia el objeto a envolver */
	public PassivableWrapper(Object obj) {
		if (obj == null)
			throw new IllegalArgumentException();
		m_obj = obj;
		// NULL_KEY means nothing is parked in the shared map. The key only matters while
		// passivated.
		m_objKey = NULL_KEY;
	}

	/** Obtiene el objeto envuelto */
	public Object get() {
		if (m_obj == null)
			throw new IllegalStateException();
		return m_obj;
	}

	/** Evita que el objeto sea accedido */
	public void passivate() {
		// Parks the object in the static map and keeps only its key, so the object stays reachable
		// while passivated.
		m_objKey = addNonPassivable(m_obj);
		m_obj = null;
	}

	/** Habilita el acceso al objeto */
	public void activate() {
		// The entry is removed, so a second activate without passivate finds nothing and throws
		// SystemException.
		m_obj = removeNonPassivable(m_objKey);
		if (m_obj == null)
			throw new SystemException("No fue posible recuperar el objecto: key=" + m_objKey);
		m_objKey = NULL_KEY;
	}

	///////////////////////////////////////////////////////////////////////////

	/** Retorna el ID interno por el cual se asocia al objeto agregado */
	private static synchronized long addNonPassivable(Object obj) {
		for (;;) {
			// Keys start at Long.MIN_VALUE and increase. On a collision the displaced entry is put
			// back and the next key is tried.
			Long key = new Long(sm_nextKey++);
			Object previous = sm_objects.put(key, obj);
			if (previous == null)
				return key.longValue();
			sm_objects.put(key, previous);
		}
	}

	private static synchronized Object removeNonPassivable(long key) {
		// Both accessors are synchronized on the class because the map and counter are shared by
		// all wrappers.
		return sm_objects.remove(new Long(key));
	}

	private static long sm_nextKey = Long.MIN_VALUE;

	private static final HashMap sm_objects = new HashMap();

	private static final long NULL_KEY = 0;

	///////////////////////////////////////////////////////////////////////////

	private Object m_obj;

	/**
	 * After passivate only this key is serialized. An active wrapper serializes m_obj itself.
	 */
	private long m_objKey;

	static {
		StrongReferences.add(PassivableWrapper.class);
	}
}

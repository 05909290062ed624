package sba.common.util;

/** Envoltura transparente para referencia por métodos de objetos */
public final class ReferenceWrapper {
	public ReferenceWrapper(Object obj) {
		set(obj);
	}

	/**
	 * Null is accepted. Lets a callee replace the object the caller sees.
	 */
	public void set(Object obj) {
		m_obj = obj;
	}

	public Object get() {
		return m_obj;
	}

	///////////////////////////////////////////////////////////////////////////

	private Object m_obj;
}

package sba.common.util;

/** Argumento nulo que conserva su tipo, para poder determinar la firma del método a invocar por reflexión. */
public class NullArgument {
	/** Instancia lógica de un argumento nulo */
	public static NullArgument getInstance(Class type) {
		// Each call returns a new instance. The type is stored without checks.
		return new NullArgument(type);
	}

	/** Tipo del argumento */
	public Class getType() {
		return m_type;
	}

	/////////////////////////////////////////////////////////////////////////

	/** Usar getInstance() */
	private NullArgument(Class type) {
		m_type = type;
	}

	private Class m_type;
}

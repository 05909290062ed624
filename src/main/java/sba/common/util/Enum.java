package sba.common.util;

import java.io.Serializable;

/** Enumeración localizable de valores, identificada por un objeto.  El tiempo de proceso de identificación de la
 * enumeración es lineal según el número de enumeraciones. */
public abstract class Enum implements Serializable, PlainJavaObjectConvertible {
	/** Descripción representativa de la enumeración */
	public Message getDescription() {
		return m_description;
	}

	///////////////////////////////////////////////////////////////////////////

	public String toString() {
		return StringUtil.concat(m_id.toString(), ":", m_description.toString());
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Matches instances of this object's class or its subclasses. Equality then depends only
		// on the id.
		if (!getClass().isInstance(obj))
			return false;
		Enum other = (Enum) obj;
		return m_id.equals(other.m_id);
	}

	public int hashCode() {
		return m_id.hashCode();
	}

	/** El valor asociado como plain java object es el identificador de la enumeración */
	public Object toPlainJavaObject() {
		return m_id;
	}

	///////////////////////////////////////////////////////////////////////////

	/** Constructor usado por las clases hijas estáticamente para crear cada enumeración.
	 * @param id
	 *            Objeto que implementa un único equals()
	 * @param description
	 *            Identificador textual que describe el tipo (localizable). */
	protected Enum(Object id, MessageFactory description) {
		m_id = id;
		// The description is resolved once, with no parameters, in the default locale at
		// construction.
		m_description = description.getMessage();
	}

	/** La clase hija debe retornar un array que liste todas las enumeraciones posibles */
	protected abstract Enum[] getInstances();

	/** Busca una instancia de acuerdo a su identificador */
	protected static Enum valueOf(Object id, Enum[] instances) {
		// Linear search by id. An unknown or null id throws IllegalArgumentException carrying the
		// id as text.
		for (int i = 0; i < instances.length; i++)
			if (instances[i].m_id.equals(id))
				return instances[i];
		throw new IllegalArgumentException(String.valueOf(id));
	}

	///////////////////////////////////////////////////////////////////////////

	/** Al deserializar se reemplaza por la instancia canónica con el mismo identificador */
	protected Object readResolve() {
		// Swaps the deserialized copy for the canonical instance so == keeps working. An id
		// missing from getInstances() makes deserialization throw IllegalArgumentException.
		return valueOf(m_id, getInstances());
	}

	/** Identificador de la enumeración */
	private Object m_id;

	private Message m_description;
}

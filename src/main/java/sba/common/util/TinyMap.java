package sba.common.util;

import java.util.LinkedHashMap;

/** Mapa para pocas entradas: serializable, admite valores null y mantiene el orden de inserción. */
public class TinyMap extends LinkedHashMap {
	public TinyMap() {
		this(2);
	}

	public TinyMap(int initialCapacity) {
		super(initialCapacity);
	}

	static final long serialVersionUID = 1L;
}

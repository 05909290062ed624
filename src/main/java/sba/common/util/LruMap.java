package sba.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Implementación de Map de política LRU.  Los accesos a la instancia reordenan los elementos, nunca el iterator. */
public class LruMap extends LinkedHashMap {
	/** Constructor implícito */
	public LruMap(int maxSize) {
		this(maxSize, getSuitableCapacity(maxSize), DEFAULT_LOAD_FACTOR);
	}

	/** Constructor implícito */
	public LruMap(int maxSize, Map map) {
		// Capacity follows the source map, but putAll then evicts down to maxSize, keeping the
		// last entries in the source's iteration order.
		this(maxSize, getSuitableCapacity(map.size()), DEFAULT_LOAD_FACTOR);
		putAll(map);
	}

	/** Constructor implícito */
	public LruMap(int maxSize, int initialCapacity) {
		this(maxSize, initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * @param maxSize
	 *            Número máximo de elementos en el Map. Entre 2 y MAX_INT.
	 * @param initialCapacity
	 *            Capacidad inicial del Map.
	 * @param loadFactor
	 *            Hint sobre el número de colisiones esperado. Entre 0 y 1. */
	public LruMap(int maxSize, int initialCapacity, float loadFactor) {
		// true selects access order, so get and put move an entry to the most recently used end.
		super(initialCapacity, loadFactor, true);
		setMaxSize(maxSize);
	}

	/** Extiende implementación de clase padre y la parte interna para remover las entradas más viejas */
	protected boolean removeEldestEntry(Map.Entry eldest) {
		// Checked after each insertion. Once size exceeds maxSize, the least recently used entry
		// is dropped.
		return size() > m_maxSize;
	}

	///////////////////////////////////////////////////////////////////////////

	/** Obtiene una capacidad suficiente para el tamaño dado según el factor de carga, con un mínimo de
	 * DEFAULT_INITIAL_CAPACITY */
	protected static int getSuitableCapacity(int size) {
		// Room for size entries without rehash: size 100 gives 100/0.75 = 133, plus 1 = 134. Small
		// sizes get 16.
		int capacity = ((int) (size / DEFAULT_LOAD_FACTOR)) + 1;
		return Math.max(capacity, DEFAULT_INITIAL_CAPACITY);
	}

	protected static final int DEFAULT_INITIAL_CAPACITY = 16;

	protected static final float DEFAULT_LOAD_FACTOR = 0.75F;

	private void setMaxSize(int maxSize) {
		if (maxSize < 2)
			throw new IllegalArgumentException();
		m_maxSize = maxSize;
	}

	private int m_maxSize = -1;
}

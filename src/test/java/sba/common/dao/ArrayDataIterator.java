/*
 * Replays a fixed array of rows in order through DataIterator so tests can drive result-reading
 * code without a database; close ends iteration at once.
 */
package sba.common.dao;

import java.util.NoSuchElementException;

/** Test helper: a DataIterator over the given rows. */
public class ArrayDataIterator implements DataIterator {
  private final Object[] m_rows;
  private int m_index;
  public boolean m_closed;

  public ArrayDataIterator(Object[] rows) {
    m_rows = rows;
  }

  public boolean hasNext() {
    return !m_closed && m_index < m_rows.length;
  }

  public Object next() {
    if (!hasNext())
      throw new NoSuchElementException();
    return m_rows[m_index++];
  }

  public void close() {
    m_closed = true;
  }

  public int getMaxSize() {
    return 0;
  }

  /**
   * Counts unread rows even after close, when hasNext already answers false.
   */
  public int availableNext() {
    return m_rows.length - m_index;
  }
}

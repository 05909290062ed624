/*
 * Holds one page of elements from a data iterator, plus flags telling whether it is the last page
 * and whether the result was truncated. Externalization writes only the two flags, packed into one
 * byte, and reads them back the same way; the elements array is not part of that byte.
 */
package sba.common.service.ejb;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class DataIteratorPage implements Externalizable {

  protected static final long serialVersionUID = 1L;

  private boolean m_lastPage;
  private boolean m_truncatedResult;
  private Object[] m_elements;

  private static final int MASK_LAST_PAGE = 1;
  private static final int MASK_TRUNCATED_RESULT = 2;

  public DataIteratorPage() {}

  public DataIteratorPage(boolean lastPage, boolean truncatedResult) {
    m_lastPage = lastPage;
    m_truncatedResult = truncatedResult;
  }

  public boolean isLastPage()
  {
    return m_lastPage;
  }

  public boolean isTruncatedResult()
  {
    return m_truncatedResult;
  }

  public Object[] getElements()
  {
    return m_elements;
  }

  public void setElements(Object[] elements)
  {
    m_elements = elements;
  }

  /**
   * Fails with NullPointerException until elements are set.
   */
  public int available()
  {
    return m_elements.length;
  }

  // implements Externalizable

  public void writeExternal(ObjectOutput out) throws IOException {
    // A last, untruncated page gives bits 1; both flags give 3.
    int bits = 0;
    if(m_lastPage) {
      bits |= MASK_LAST_PAGE;
    }
    if(m_truncatedResult) {
      bits |= MASK_TRUNCATED_RESULT;
    }
    out.writeByte(bits);
  }

  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    int bits = in.readUnsignedByte();
    m_lastPage = (bits & MASK_LAST_PAGE) != 0;
    m_truncatedResult = (bits & MASK_TRUNCATED_RESULT) != 0;
  }
}

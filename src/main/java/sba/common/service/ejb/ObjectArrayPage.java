package sba.common.service.ejb;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.logging.LoggerUtil;
import sba.common.util.StringUtil;

/**
 * Implements a {@link DataIteratorPage page} in terms of an
 * {@linkplain #ObjectArrayPage(List, boolean, boolean) array} of {@link Object}
 * instances.
 * 
 */
public final class ObjectArrayPage extends DataIteratorPage {
	// ===========================================================================
	//

	/**
	 * Identifies this version of the streamed bytecodes
	 */
	static final long serialVersionUID = 2L;

	/**
	 * Default constructor for externalization
	 * 
	 * @see #readExternal(ObjectInput)
	 */
	public ObjectArrayPage() {
		// Constructor intended for externalization only
	}

	/**
	 * Build ObjectArrayPage from list of elements
	 * 
	 * @param elements
	 *            list of records (objects)
	 * @param lastPage
	 *            flag for last page in this iterator
	 * @param truncatedResult
	 *            flag for truncated result set
	 */
	public ObjectArrayPage(List elements, boolean lastPage, boolean truncatedResult) {
		super(lastPage, truncatedResult);
		// The list is kept as given, not copied. This list exists only on the writing side; a read
		// page holds an array instead.
		m_elementsList = elements;
		// The guard avoids building the string unless FINEST logging is on.
		if (sm_logger.isLoggable(Level.FINEST)) {
			sm_logger.finest(this.toString());
		}
	}

	/*
	 * @see DataIteratorPage#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Wire format after the superclass fields: an int count, then that many objects.
		// readExternal must read them in the same order.
		int len = m_elementsList.size();
		out.writeInt(len);
		for (int i = 0; i < len; ++i) {
			out.writeObject(m_elementsList.get(i));
		}
	}

	/*
	 * @see DataIteratorPage#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		int len = in.readInt();

		// The receiving side ends up with an array and no list, so m_elementsList stays null
		// there.
		Object[] elements = new Object[len]; 
		for (int i = 0; i < len; ++i) {
			elements[i] = in.readObject();
		}
		setElements(elements);
		if (sm_logger.isLoggable(Level.FINEST)) {
			sm_logger.finest(this.toString());
		}
	}


	public String toString() {
		// The size comes from the list on the writing side and from the array after readExternal.
		int size = null != m_elementsList ? m_elementsList.size() : getElements().length;
		Object[] attrValPairs = { "last-page", isLastPage(), "truncated-result", isTruncatedResult(), "array-size", Integer.toString(size) };
		return StringUtil.toString(ObjectArrayPage.class, attrValPairs);
	}

	// ===========================================================================
	//

	private List m_elementsList;

	private static final Logger sm_logger = LoggerUtil.getLogger(ObjectArrayPage.class);
}

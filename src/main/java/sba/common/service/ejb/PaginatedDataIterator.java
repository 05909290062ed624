package sba.common.service.ejb;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.NoSuchElementException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.TruncatedDataIteratorException;
import sba.common.dao.query.PageReader;
import sba.common.dao.query.PageReaderCapable;

/**
 * Enumerates records of a result-set, which may be serialized to remote
 * computer
 * 
 *
 */
public final class PaginatedDataIterator implements DataIterator, PageReaderCapable, Externalizable {
	// ===========================================================================
	//

	/**
	 * Identifies this version of the streamed bytecodes
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Default constructor for externalization
	 * 
	 * @see #writeExternal(java.io.ObjectOutput)
	 */
	public PaginatedDataIterator() {
		// Constructor intended for externalization only
	}

	/*
	 * @see sba.common.dao.DataIterator#hasNext()
	 */
	public boolean hasNext() throws DaoException {
		if (m_closed)
			return false;
		if (null != m_page) {
			// A truncated page still reports more after its elements run out, so that next() can
			// raise the truncation exception.
			if (m_index < m_page.getElements().length || m_page.isTruncatedResult()) {
				return true;
			} else if (m_page.isLastPage()) {
				// The server has already closed its side after the last page, so only local state
				// is cleared.
				setClosed();
				return false;
			}
		}
		// m_page is null right after init() or after a used-up non-last page. The new page is
		// checked again, so an empty non-last page leads to another fetch.
		m_page = getNextPage();
		m_index = 0;
		// check again against the newly fetched page
		return hasNext();
	}

	/*
	 * @see sba.common.dao.DataIterator#next()
	 */
	public Object next() throws DaoException {
		if (!hasNext())
			throw new NoSuchElementException();
		if (m_index < m_page.getElements().length) {
			/*
			 * Reading elements in order, erase from page as we read, to
			 * help GC
			 */
			Object element = m_page.getElements()[m_index];
			// Elements are read strictly in order, so each slot can be released once it is
			// returned.
			m_page.getElements()[m_index] = null;
			++m_index;
			return element;
		} else {
			// Reaching here means a truncated page is used up. The iterator closes, and the
			// exception carries the max size.
			assert (m_page.isTruncatedResult());
			setClosed();
			throw new TruncatedDataIteratorException(m_maxSize);
		}
	}

	/*
	 * @see sba.common.dao.DataIterator#close()
	 */
	public void close() {
		if (!m_closed) {
			try {
				if (null != m_elementsReader) {
					m_elementsReader.close();
				}
			} finally {
				// The finally block closes local state even if the remote close fails.
				setClosed();
			}
		}
	}

	/*
	 * @see sba.common.dao.DataIterator#getMaxSize()
	 */
	public int getMaxSize() {
		return m_maxSize;
	}

	// ===========================================================================
	//

	/**
	 * Returns the number of elements that can be read without fetching another
	 * page, or <code>zero</code> if the iterator is closed.
	 */
	public int availableNext() {
		int availableNext = 0;
		if (!m_closed) {
			// Before the first hasNext() the first page has already been passed to the reader. Its
			// count is therefore taken from m_firstPageAvailable.
			availableNext = null == m_page ? m_firstPageAvailable : m_page.getElements().length - m_index;
		}
		return availableNext;
	}

	// ===========================================================================
	// Externalizable

	/*
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the id, the max size and the current page are streamed. The reader and remote are
		// not, so the receiver must call setEjbRemote(…, true) or setPageReader before reading.
		out.writeInt(m_iteratorId);
		out.writeInt(m_maxSize);
		out.writeObject(m_page);
	}

	/*
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		m_iteratorId = in.readInt();
		m_maxSize = in.readInt();
		m_page = (DataIteratorPage) in.readObject();
	}

	// ===========================================================================
	//

	/**
	 * Only to be invoked right after PaginatedDataIterator creation, to replace
	 * the internal elements reader with the given {@link PageReader}.
	 * 
	 * @param pageReader
	 *            {@link PageReader}
	 * @see PageReaderCapable#setPageReader(PageReader)
	 */
	public void setPageReader(PageReader pageReader) {
		m_elementsReader = pageReader;
		// init() needs m_page to still be the first page. After any read it is null or a later
		// page.
		init();
	}

	// ===========================================================================
	//

	/**
	 * @param firstPage
	 *            first page of data records
	 * @param maxSize
	 *            maximum number of data records to read
	 */
	PaginatedDataIterator(DataIteratorPage firstPage, int maxSize) {
		m_page = firstPage;
		m_index = 0;
		m_maxSize = maxSize;
	}

	void setIteratorId(int iteratorId) {
		m_iteratorId = iteratorId;
	}

	void setEjbRemote(EjbRemote ejbRemote, boolean init) {
		// With init false, the existing reader and its state are kept.
		m_ejbRemote = ejbRemote;
		if (init) {
			m_elementsReader = new ElementsReader();
			init();
		}
	}

	// ===========================================================================
	//

	private int m_iteratorId;
	private int m_maxSize;
	private DataIteratorPage m_page;
	private ElementsReader m_elementsReader;
	private int m_index;
	private boolean m_closed;

	private int m_firstPageAvailable;

	private EjbRemote m_ejbRemote;


	private void init() {
		// The first page goes to the reader and m_page is cleared. The first hasNext() then pulls
		// it back through getNextPage(), like every other page.
		m_elementsReader.init(m_iteratorId, m_page, m_ejbRemote);
		m_firstPageAvailable = m_page.available();
		m_page = null;
	}

	private DataIteratorPage getNextPage() throws DaoException {
		try {
			return m_elementsReader.getNextPage();
		} catch (DaoException exc) {
			// After a failed fetch the iterator is closed locally. The reader has already dropped
			// its remote on a DaoException.
			setClosed();
			throw exc;
		}
	}

	private void setClosed() {
		m_elementsReader = null;
		m_page = null;
		m_closed = true;
	}
}

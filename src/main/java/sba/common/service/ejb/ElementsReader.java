package sba.common.service.ejb;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.DaoException;
import sba.common.exc.ExceptionLogger;
import sba.common.exc.SystemException;
import sba.common.io.AbstractDataInput;
import sba.common.logging.LoggerUtil;

/**
 * Reads the pages of data records for a {@link PaginatedDataIterator}
 * 
 *
 */
public class ElementsReader extends AbstractDataInput {
	// ===========================================================================
	//

	/**
	 * To be called
	 * {@linkplain #init(int, DataIteratorPage, EjbRemote) externally}
	 */
	protected ElementsReader() {
	}

	/**
	 * Returns the first page first, then fetches the following pages from the
	 * remote bean.
	 */
	public DataIteratorPage getNextPage() throws DaoException {
		// The first page arrives with the iterator itself. It is returned once and then cleared,
		// so every later call goes to the remote bean.
		DataIteratorPage page;

		if (null != m_firstPage) {
			page = m_firstPage;
			m_firstPage = null;
		} else {
			try {
				// Calls on the remote stub are serialized by locking on it. close() takes the same
				// lock.
				synchronized (m_ejbRemote) {
					page = (DataIteratorPage) m_ejbRemote._getNextDataIteratorPage(m_iteratorId);
					// After the last page the server has closed its iterator. Dropping the
					// reference makes close() skip the remote call.
					if (page.isLastPage()) {
						m_ejbRemote = null;
					}
				}
			} catch (DaoException exc) {
				m_ejbRemote = null; // could not try to close Iterator at
				// server
				throw exc;
			} catch (RemoteException remoteExc) {
				// A RemoteException without a cause is wrapped. Otherwise its cause is rethrown:
				// Errors are logged and kept, SystemExceptions pass as they are, and anything else
				// is wrapped.
				if (null == remoteExc.detail) {
					throw new SystemException(remoteExc);
				}
				try {
					throw remoteExc.detail;
				} catch (Error exc) {
					ExceptionLogger.getInstance().log(exc);
					throw exc;
				} catch (SystemException exc) {
					throw exc;
				} catch (Throwable exc) {
					throw new SystemException(exc);
				}
			}
		}

		return page;
	}

	/**
	 * Closes the iterator at the remote bean, if it is still open there.
	 */
	public void close() {
		// Read once: getNextPage may clear the field meanwhile.
		EjbRemote ejbRemote = m_ejbRemote;
		if (null != ejbRemote) {
			try {
				synchronized (ejbRemote) {
					ejbRemote._closeDataIterator(m_iteratorId);
				}
			} catch (RemoteException exc) {
				sm_logger.log(Level.WARNING, null, exc);
			}
		}
	}

	/*
	 * @see java.io.DataInput#readByte()
	 */
	public byte readByte() throws IOException {
		// This reader only hands out pages, so byte reads always fail.
		throw new AssertionError();
	}

	// ===========================================================================
	//

	void init(int iteratorId, DataIteratorPage firstPage, EjbRemote ejbRemote) {
		m_iteratorId = iteratorId;
		m_firstPage = firstPage;
		// If the first page is also the last, no remote reference is kept, and close() then never
		// contacts the bean.
		m_ejbRemote = m_firstPage.isLastPage() ? null : ejbRemote;
	}

	// ===========================================================================
	//

	private int m_iteratorId;
	private DataIteratorPage m_firstPage;
	private EjbRemote m_ejbRemote;

	private static final Logger sm_logger = LoggerUtil.getLogger(ElementsReader.class);
}

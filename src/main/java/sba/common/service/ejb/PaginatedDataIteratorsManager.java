/*
 * Wraps server-side data iterators so that their records can be handed out one page at a time.
 * register reads the first page eagerly and returns a PaginatedDataIterator that carries it. If
 * more pages remain, the source is stored in a map under an integer id, and getNextPage(int)
 * serves the later pages by that id. Each stored entry is either a PageWriter, for iterators that
 * can page themselves, or an Entry that this class fills into ObjectArrayPage instances. A source
 * is closed and removed once its last page is served or reading fails. Only stateful managers can
 * keep sources past the first page.
 */
package sba.common.service.ejb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.DataListIterator;
import sba.common.dao.TruncatedDataIteratorException;
import sba.common.dao.jdbc.JdbcDataIterator;
import sba.common.dao.query.PageWriter;
import sba.common.dao.query.PageWriterCapable;
import sba.common.exc.SystemException;
import sba.common.logging.LoggerUtil;
import sba.common.resource.Environment;
import sba.common.resource.ResourceException;
import sba.common.service.DataIteratorsManager;
import sba.common.util.StringUtil;
import sba.common.util.TinyMap;

/**
 * Builds {@linkplain PaginatedDataIterator paginated iterators} from
 * registered iterators. Iterators that are
 * {@linkplain PageWriterCapable page writer capable} are paged through a
 * {@link PageWriter}.
 * 
 *
 */
public final class PaginatedDataIteratorsManager implements DataIteratorsManager {
	// ===========================================================================
	//

	/*
	 * @see
	 * sba.common.service.DataIteratorsManager#register(sba.common.dao
	 * .DataIterator)
	 */
	public DataIterator register(DataIterator dataIterator) throws DaoException {
		if (dataIterator instanceof DataListIterator) {
			throw new SystemException("Not implemented yet");
		}
		Object entry;
		// Iterators that can page themselves get the PageWriter attached before any page is read,
		// and the writer itself becomes the stored entry.
		if (dataIterator instanceof PageWriterCapable && ((PageWriterCapable)dataIterator).isPageWriterCapable()) {
			PageWriter pageWriter = new PageWriter(dataIterator);
			((PageWriterCapable)dataIterator).setPageWriter(pageWriter);
			entry = pageWriter;
		} else {
			entry = new Entry(dataIterator);
		}

		// The first page is read eagerly so that it travels with the returned iterator. If it is
		// the last page, nothing is registered, the id stays 0 and the iterator is closed, as it is
		// when reading the page fails.
		DataIteratorPage firstPage = null;
		try {
			firstPage = getNextPage(entry);
		} finally {
			if (firstPage == null || firstPage.isLastPage()) {
				close(entry);
			}
		}
		PaginatedDataIterator paginatedDataIterator = new PaginatedDataIterator(firstPage, dataIterator.getMaxSize()); 

		if (!firstPage.isLastPage()) { 
			if (m_stateful) {
				Integer iteratorId;
				Integer previous;

				do {
					// Ids come from a counter that only increases, and the loop repeats while put
					// reports that the id was already mapped.
					iteratorId = new Integer(m_nextId++); 
					previous = (Integer)m_iterators.put(iteratorId, entry); 
				} while (null != previous);

				paginatedDataIterator.setIteratorId(iteratorId); 
			} else {
				// further pages can only be served by stateful session beans
				dataIterator.close();
				// Stateless managers cannot hold entries between calls, so a result that spans
				// more than one page is closed and rejected here.
				throw new SystemException("DataIterator pagination not supported for Stateless Session Beans");
			}
		}
		return paginatedDataIterator;
	}

	// ===========================================================================
	//

	/*
	 * @see sba.common.service.DataIteratorsManager#size()
	 */
	public int size() {
		return m_iterators.size();
	}

	/*
	 * @see sba.common.service.DataIteratorsManager#close()
	 */
	public void close() {
		Iterator iterator = m_iterators.values().iterator();
		while (iterator.hasNext()) {
			close(iterator.next());
		}
	}

	/*
	 * @see sba.common.service.DataIteratorsManager#getNextPage(int)
	 */
	public DataIteratorPage getNextPage(int iteratorId) throws DaoException {
		// The map holds only iterators whose last page has not yet been served, so an unknown id
		// also covers one that was already finished or closed.
		Object entry = m_iterators.get(new Integer(iteratorId)); 
		if (null == entry) {
			throw new DaoException(StringUtil.concat("No such DataIterator: ", "ID=", Integer.toString(iteratorId)));
		}
		boolean close = false;
		// On the last page, or on a DaoException, the entry is removed and closed in finally,
		// after the page or exception has been produced.
		try {
			DataIteratorPage page = getNextPage(entry);
			close = page.isLastPage();
			return page;
		} catch (DaoException exc) {
			close = true;
			throw exc;
		} finally {
			if (close) {
				close(iteratorId); 
			}
		}
	}

	/*
	 * @see sba.common.service.DataIteratorsManager#close(int)
	 */
	public void close(int iteratorId) {
		Object entry = m_iterators.remove(new Integer(iteratorId)); 
		close(entry); 
	}

	// ===========================================================================
	//

	PaginatedDataIteratorsManager(boolean stateful) {
		m_stateful = stateful;
	}

	/**
	 * The entry is either a PageWriter or an Entry. A null entry, such as the result of removing
	 * an unknown id, is ignored.
	 */
	private void close(Object entryObj) {
		if (entryObj instanceof PageWriter) {
			((PageWriter)entryObj).close(); 
		} else if (entryObj != null) { // null: already closed after its last page
			DataIterator dataIterator = ((Entry)entryObj).m_dataIterator; 
			if (dataIterator != null) {
				dataIterator.close(); 
			}
		}
	}

	// ===========================================================================
	//

	private int m_nextId = 0;
	/**
	 * The map is keyed by Integer id, and each value is a PageWriter or an Entry.
	 */
	private final Map m_iterators = new TinyMap(2);
	private final boolean m_stateful;

	private static final String PAGE_OBJECTS_COUNT_PROPERTY = "serialization.page.objects.count";
	private static final int PAGE_OBJECTS_COUNT_DEFAULT = 200;
	private static DataIteratorPage getNextPage(Object entry) throws DaoException {
		DataIteratorPage page;
		if (entry instanceof PageWriter) {
			page = ((PageWriter)entry).getNextPage(); 
		} else {
			page = getObjectArrayPage((Entry)entry); 
		}
		return page;
	}

	private static DataIteratorPage getObjectArrayPage(Entry entry) throws DaoException {
		DataIterator dataIterator = entry.m_dataIterator; 
		

		// The page size is worked out on the first read and then reused, so every page of one
		// entry has the same limit.
		if (entry.m_pageSize <= 0) {
			entry.m_pageSize = getPageSize(dataIterator); 
		}

		ArrayList elements = new ArrayList(entry.m_pageSize / 2); 
		boolean truncated = false;
		try {
			// If the source reports truncation part-way through, the elements read so far stay in
			// the page and the page is marked as truncated.
			while (elements.size() < entry.m_pageSize && dataIterator.hasNext()) { 
				elements.add(dataIterator.next()); 
			}
		} catch (TruncatedDataIteratorException exc) { 
			truncated = true;
		}

		// A page counts as last only when it comes up short. For example, with a size of 200 and
		// exactly 200 remaining records, this page is full and not last. The next call then reads
		// 0 elements, 0 < 200, so that empty page ends the iteration.
		boolean lastPage = elements.size() < entry.m_pageSize || truncated; 

		return new ObjectArrayPage(elements, lastPage, truncated); 
	}

	/**
	 * A positive JDBC fetch size is used as the page size. Otherwise the configured page-objects
	 * count is used.
	 */
	private static int getPageSize(DataIterator dataIterator) {
		int size = -1;
		if (dataIterator instanceof JdbcDataIterator) {
			JdbcDataIterator jdbcDataIterator = (JdbcDataIterator)dataIterator; 
			size = jdbcDataIterator.getFetchSize();
		}
		if (size <= 0) {
			size = sm_pageObjectsCount;
		}
		return size;
	}

	// ===========================================================================
	//

	private static final class Entry {
		Entry(DataIterator dataIterator) {
			m_dataIterator = dataIterator;
		}

		DataIterator m_dataIterator;
		/**
		 * This stays 0 until the first page is built.
		 */
		int m_pageSize;
	}

	// ===========================================================================
	//

	private static final Logger sm_logger = LoggerUtil.getLogger(PaginatedDataIteratorsManager.class);

	private final static int sm_pageObjectsCount; 
	static {
		int pageObjectsCount = PAGE_OBJECTS_COUNT_DEFAULT;
		try {
			Environment env = Environment.getInstance();
			pageObjectsCount = env.getInt(PAGE_OBJECTS_COUNT_PROPERTY, pageObjectsCount);
			String msg = StringUtil.concat("Env. Property: ", PAGE_OBJECTS_COUNT_PROPERTY, "=", Integer.toString(pageObjectsCount));
			sm_logger.config(msg);
		} catch (ResourceException exc) {
			sm_logger.log(Level.SEVERE, null, exc);
		} finally {
			// The assignment sits in finally so that the final field is set exactly once, keeping
			// the default of 200 when the environment lookup fails.
			sm_pageObjectsCount = pageObjectsCount;
		}
	}
}

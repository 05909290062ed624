package sba.common.dao.query;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;

/**
 * Base implementation of the <code>DataIterator</code> interface that
 * uses a <code>QueryResultMapper</code> object for converting each row
 * to a Java object.
 */
abstract class AbstractQueryResultDataIterator
    implements DataIterator
{

    public AbstractQueryResultDataIterator(QueryResult queryResult)
    {
        m_result = queryResult;
    }

    /**
     * Called on every next(), so the mapper a subclass returns is used for the current row only.
     */
    abstract QueryResultMapper getMapper();

    // From DataIterator interface:

    /**
    * Determines if there is a next element available.
    *
    * @return true, if the iterator has another element;
    *    false, otherwise
    */
    public final boolean hasNext()
        throws DaoException
    {
        return m_result.hasNext();
    }

    /**
    * Gets the next Java object.
    *
    * @return the object at the current cursor position
    * @exception DaoException
    */
    public final Object next()
        throws DaoException
    {
        // The cursor must move first: the mapper reads the row m_result is positioned on, so
        // mapping first would return the previous row.
        m_result.next();
        return getMapper().map(m_result);
    }

    /**
    * Closes the iterator and releases the data source.
    */
    public final void close()
    {
        m_result.close();
    }

    /**
    * Returns the maximum number of rows that can be retrieved
    * in a call to <code>next()</code>. Returns 0, if there is no limit
    * on the number of rows.
    *
    * @return maximum size of the iterator
    */
    public final int getMaxSize()
    {
        // Always 0, since this iterator never limits how many rows it returns.
        return 0;
    }

    /**
    * Returns the number of rows left to iterate through.
    *
    * @return number of rows left
    */
    public final int availableNext()
    {
        return m_result.availableNext();
    }

    /**
     * Lets subclasses reach the same result that hasNext(), next() and close() work on.
     */
    final QueryResult getResult()
    {
        return m_result;
    }

    // class data:

    private QueryResult m_result;
}

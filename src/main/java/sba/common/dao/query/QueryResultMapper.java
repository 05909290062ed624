package sba.common.dao.query;

/** QueryResultMapper interface to map the current record of a resultset
 * on domain specific objects.
 * @see QueryResultDataIterator */

public interface QueryResultMapper{
	// <editor-fold defaultstate="collapsed" desc="QueryResultMapper signature">

	/** Constructs an object for the value of the current record of
	 * the given resultset.
	 * @param result The resultset to fetch the object from
	 * @return The fetched object
	 */

	Object map(QueryResult result);

	// </editor-fold>
}

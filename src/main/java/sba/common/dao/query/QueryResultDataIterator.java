package sba.common.dao.query;

/** The QueryResultDataIterator is a wrapper for the QueryResult based query
 * execution. It puts a domain mapper in between yielding domain specific objects
 * @see #getMapper() */

public final class QueryResultDataIterator
	extends AbstractQueryResultDataIterator{
	// <editor-fold defaultstate="collapsed" desc="QueryResultDataIterator implementation">

	/** Creates an iterator acting as decorator for the given query result
	 * and domain element mapper */
	public QueryResultDataIterator(
		QueryResult queryResult, QueryResultMapper mapper){
		// The same mapper serves every row, whatever its record type.
		// PolymorphicQueryResultDataIterator chooses one per row instead.
		super(queryResult);
		m_mapper = mapper; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="AbstractQueryResultDataIterator implementation">

	QueryResultMapper getMapper(){
		return m_mapper; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Members">

	private QueryResultMapper m_mapper;

	// </editor-fold>
}

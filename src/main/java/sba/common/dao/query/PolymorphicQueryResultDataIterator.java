package sba.common.dao.query;

import java.util.Map;

/**
 * Picks the mapper per row by the id of the row's record type. An id without an entry in the map
 * yields a null mapper.
 */
public final class PolymorphicQueryResultDataIterator
	extends AbstractQueryResultDataIterator{
	// <editor-fold defaultstate="collapsed" desc="Constructors">

	public PolymorphicQueryResultDataIterator(
		QueryResult queryResult, Map mappers){
		super(queryResult);
		// Only results with more than one record type are accepted.
		if (! queryResult.isPolymorphic()) throw new IllegalArgumentException();
		m_mappers = mappers; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="AbstractQueryResultDataIterator implementation">

	QueryResultMapper getMapper(){
		// mapper registered for the record type of the current row
		return (QueryResultMapper)m_mappers.get(getResult().getRecord().getId()); }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Members">

	private Map m_mappers;

	// </editor-fold>
}

/*
 * Maps each row by position: field i reads column i+1. Without a page writer it returns the values
 * as an Object[]. Once a page writer is set, it writes the same values to that writer and returns
 * null.
 */
package sba.common.dao.jdbc.query;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.query.Field;
import sba.common.dao.query.Friends;
import sba.common.dao.query.PageWriter;
import sba.common.dao.query.PageWriterCapable;

final class RecordRowMapper
		implements RowMapper, PageWriterCapable
{
	private final Field[] m_fields;

	private PageWriter m_pageWriter;


	public RecordRowMapper(Field[] fields)
	{
		m_fields = fields;
	}


	public Object map(ResultSet rs) throws SQLException
	{
		if (m_pageWriter == null) {
			int fieldCount = m_fields.length;
			Object[] result = new Object[fieldCount];
			for (int i = 0;  i < fieldCount;  ++i) {
				result[i] = Friends.Field_map(m_fields[i], rs, i + 1);
			}
			return result;
		}

		try {
			int fieldCount = m_fields.length;
			for (int i = 0;  i < fieldCount;  ++i) {
				Friends.Field_write(m_fields[i], m_pageWriter, rs, i + 1);
			}
			return null;
		} catch (IOException exc) {
			// map may throw only SQLException, so the IOException from the writer becomes its
			// cause.
			throw (SQLException)(new SQLException()).initCause(exc);
		}
	}


    /*****************************************************
     * Implement PageWriterCapable
     *****************************************************/
    public boolean isPageWriterCapable()
    {
    	return true;
    }

    public void setPageWriter(PageWriter pageWriter)
    {
    	// Passing null switches map back to returning arrays.
    	m_pageWriter = pageWriter;
    }
}

/*
 * Maps one row of a polymorphic query. It reads the discriminator column, looks up the
 * PolymorphicRecord for its value, and reads only that subtype's columns. Without a page writer it
 * returns an Object[] whose slot 0 holds the record index, followed by the field values. With a
 * page writer it writes the record index and then the fields to that writer and returns null. Null
 * indexes mean the first fieldCount fields in order; otherwise indexes picks which fields and
 * columns to read.
 */
package sba.common.dao.jdbc.query;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.query.Field;
import sba.common.dao.query.Friends;
import sba.common.dao.query.PageWriter;
import sba.common.dao.query.PageWriterCapable;
import sba.common.dao.query.PolymorphicRecord;
import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/**
 * Row mapper for polymorphic records
 */
final class PolymorphicRowMapper
		implements RowMapper, PageWriterCapable
{
	private final Field[] m_fields;
	private final int m_discriminatorIndex;
	private final Map m_polymorphicRecords;

	private PageWriter m_pageWriter;


	public PolymorphicRowMapper(Field[] fields,
			Field discriminatorField, Map polymorphicRecords)
	{
		m_fields = fields;
		m_polymorphicRecords = polymorphicRecords;

		// The discriminator is matched by identity, and its 1-based column is stored, so the field
		// at position 2 maps to column 3. The value stays -1 if the field is absent.
		int discriminatorIndex = -1;
		Field field;
		for (int i = 0, n = m_fields.length;  i < n;  ++i) {
			field = m_fields[i];
			if (field == discriminatorField) {
				discriminatorIndex = i + 1; break;
			}
		}

		m_discriminatorIndex = discriminatorIndex;
	}

	public Object map(ResultSet rs) throws SQLException
	{
		// String.valueOf turns the column value into the map key, so 3 becomes "3" and SQL NULL
		// becomes "null".
		String subtypeId = String.valueOf(rs.getObject(m_discriminatorIndex));

		PolymorphicRecord polymorphicRecord = (PolymorphicRecord)
				m_polymorphicRecords.get(subtypeId);
		if (polymorphicRecord == null) {
			String msg = StringUtil.concat(
					"Unexpected value for subtype discriminator field",
					": index=", Integer.toString(m_discriminatorIndex),
					", value=", subtypeId);

			throw new SQLException(msg);
		}

		int fieldCount = polymorphicRecord.m_fieldCount;
		short[] indexes = polymorphicRecord.m_indexes;

		if (m_pageWriter == null) {
			Object[] result = new Object[1 + fieldCount];
			result[0] = polymorphicRecord.m_recordIndex;
			if (indexes == null) {
				for (int i = 0, j = 1;  i < fieldCount;  ++i, ++j) {
					result[j] = Friends.Field_map(m_fields[i], rs, j);
				}
				return result;
			}

			// indexes[i] is a 0-based position in m_fields read from column indexes[i]+1. For
			// example, indexes {0,3} reads columns 1 and 4 into result slots 1 and 2.
			for (int i = 0, j = 1;  i < fieldCount;  ++i, ++j) {
				result[j] = Friends.Field_map(
						m_fields[indexes[i]], rs, indexes[i] + 1);
			}
			return result;
		}

		try {
			// The record index is written first so a reader of the page knows which subtype's
			// fields follow.
			SerialUtil.writeSmallUnsignedInt(m_pageWriter,
					polymorphicRecord.m_recordIndex.shortValue());

			if (indexes == null) {
				for (int i = 0;  i < fieldCount;  ++i) {
					Friends.Field_write(m_fields[i], m_pageWriter, rs, i + 1);
				}
				return null;
			}

			for (int i = 0;  i < fieldCount;  ++i) {
				Friends.Field_write(
						m_fields[indexes[i]], m_pageWriter, rs, indexes[i] + 1);
			}

			return null;
		} catch (IOException exc) {
			// map may throw only SQLException, so the write error is carried as its cause.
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

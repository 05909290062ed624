/*
 * Record field paired with the SQL expression that produces its value. The expression is trimmed
 * and squeezed once at construction, and toString lists it after the superclass state.
 */
package sba.common.dao.jdbc.query;

import sba.common.dao.query.Field;
import sba.common.dao.query.Record;
import sba.common.dao.query.RecordField;
import sba.common.util.StringUtil;

final class JdbcRecordField
	extends RecordField
{
	private final String m_sqlExpr;


	public JdbcRecordField(Field field,
			boolean selectionRequired, boolean conditionRequired,
			Record lovRecord, Field lovField,
			String sqlExpr)
	{
		super(field, selectionRequired, conditionRequired, lovRecord, lovField);
		m_sqlExpr = StringUtil.squeezeFully(StringUtil.trim(sqlExpr));
	}


	public String getSqlExpr()
	{
		return m_sqlExpr;
	}

	public String toString()
	{
		Object[] attrValPairs = new Object[] {
			"super", super.toString(),
			"m_sqlExpr", m_sqlExpr
		};

		return StringUtil.toString(JdbcRecordField.class, attrValPairs);
	}
}

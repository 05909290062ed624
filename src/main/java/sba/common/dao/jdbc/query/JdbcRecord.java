/*
 * Query record definition that carries the SQL FROM and WHERE text, parameter names, a connection
 * id, and subtype data for JDBC-backed queries. A subtype record inherits FROM, WHERE, params and
 * the subtype discriminator from its supertype. Its field map starts as a copy of the supertype's
 * fields, with its own fields merged in. FROM and WHERE are normalized by the setters, and
 * toString dumps all of these for diagnostics.
 */
package sba.common.dao.jdbc.query;

import java.util.LinkedHashMap;
import java.util.Map;

import sba.common.dao.query.Record;
import sba.common.util.Message;
import sba.common.util.StringUtil;

final class JdbcRecord
		extends Record
{
	private String m_connectionId;
	private String m_from;
	private String m_where;
	private String[] m_params;
	private final String m_subtypeId;
	private JdbcRecordField m_subtypeDiscriminator;
	private final Object m_rowMapperFactory;


	public JdbcRecord(String id, Message description, boolean abstrct,
			Map fields, Record supertype,
			Record[] subtypes, String connectionId,
			String from, String where, String[] params,
			String subtypeId, JdbcRecordField subtypeDiscriminator,
			Object rowMapperFactory)
	{
		// The field map is merged in a static helper because it must be ready before the
		// superclass constructor runs.
		super(id, description, abstrct,
				prependSupertypeFields(fields, supertype),
				supertype, subtypes);

		m_subtypeId = subtypeId;
		m_rowMapperFactory = rowMapperFactory;

		// A root record takes the arguments as given. A subtype ignores the from, where, params
		// and discriminator arguments, copies them from the supertype, and leaves its connection
		// id null unless setConnectionId is called.
		if (supertype == null) {
			m_connectionId = connectionId;
			setFrom(from);
			setWhere(where);
			setParams(params);
			m_subtypeDiscriminator = subtypeDiscriminator;
		} else {
			JdbcRecord jdbcSupertype = (JdbcRecord)supertype;
			m_from = jdbcSupertype.m_from;
			m_where = jdbcSupertype.m_where;
			// The subtype shares the supertype's params array reference instead of a copy.
			m_params = jdbcSupertype.m_params;
			m_subtypeDiscriminator = jdbcSupertype.m_subtypeDiscriminator;
		}
	}


	public String getConnectionId()
	{
		return m_connectionId;
	}

	public void setConnectionId(String connectionId)
	{
		m_connectionId = connectionId;
	}

	public String getFrom()
	{
		return m_from;
	}

	public String getWhere()
	{
		return m_where;
	}

	public String[] getParams()
	{
		return m_params;
	}

	public Object getRowMapperFactory()
	{
		return m_rowMapperFactory;
	}

	public String getSubtypeId()
	{
		return m_subtypeId;
	}

	public JdbcRecordField getSubtypeDiscriminator()
	{
		return m_subtypeDiscriminator;
	}


	public void setFrom(String from)
	{
		// Both the constructor and later calls pass through this setter, so the stored FROM text
		// always has the trimmed and squeezed form.
		m_from = StringUtil.squeezeFully(StringUtil.trim(from));
	}

	public void setWhere(String where)
	{
		m_where = StringUtil.squeezeFully(StringUtil.trim(where));
	}

	public void setParams(String[] params)
	{
		m_params = params;
	}

	public void setSubtypeDiscriminator(JdbcRecordField subtypeDiscriminator)
	{
		m_subtypeDiscriminator = subtypeDiscriminator;
	}


	public String toString()
	{
		Object[] attrValPairs = new Object[] {
			"super", super.toString(),
			"from", m_from,
			"where", m_where,
			"params", m_params,
			"subtype-id", m_subtypeId,
			"subtype-discriminator",
				(m_subtypeDiscriminator == null
					? null : m_subtypeDiscriminator.getField().getId()),
			"row-mapper-factory", m_rowMapperFactory
		};

		return StringUtil.toString(JdbcRecord.class, attrValPairs);
	}


	/*****************************************************
	 * Implementation
	 *****************************************************/
	private static Map prependSupertypeFields(Map fields, Record supertype)
	{
		// A root record given null fields gets an empty ordered map.
		if (supertype == null) {
			if (fields == null) {
				fields = new LinkedHashMap();
			}
		} else {
			JdbcRecord jdbcSupertype = (JdbcRecord)supertype;
			Map supertypeFields = jdbcSupertype.getRecordFields();

			// Cloning leaves the supertype's map unchanged and requires it to be a LinkedHashMap.
			// putAll keeps supertype order and appends new keys, so supertype {a,b} with fields
			// {b,c} gives {a,b,c} with the subtype's b.
			supertypeFields = (Map)((LinkedHashMap)supertypeFields).clone();
			if (fields != null) {
				supertypeFields.putAll(fields);
			}

			fields = supertypeFields;
		}
		
		return fields;
	}
}

/*
 * Holds a JDBC type code as a small value object; getInstance returns a new object on each call,
 * and package classes read the code back through getJdbcType.
 */
package sba.common.dao.jdbc;

import sba.common.util.StringUtil;

public class NullArgument {

	/* public */

	/**
	 * Conversión a representación de cadena.
	 * @see sba.common.util.StringUtil#concat
	 */
	public String toString() {
		// For type code 12 this yields "NullArgument(12)".
		return StringUtil.concat("NullArgument(", Integer.toString(m_jdbcType),
				")");
	}

	public static NullArgument getInstance(int jdbcType) {
		return new NullArgument(jdbcType);
	}

	/* package */

	int getJdbcType() {
		return m_jdbcType;
	}

	/* private */

	private int m_jdbcType;

	private NullArgument(int jdbcType) {
		m_jdbcType = jdbcType;
	}

}

package sba.common.dao.jdbc;

import java.sql.Types;

import sba.common.util.StringUtil;

/**
 * Holds a JDBC type, an optional scale and the value stored through setValue. getValue returns
 * null until a value is set.
 */
public class OutParameter {

	/* public */

	/**
	 * Constructor para tipos sin escala.
	 * @param jdbcType tipo JDBC (Types.xxx)
	 * @see OutParameter#OutParameter(int, int)
	 */
	public OutParameter(int jdbcType) {
		// DECIMAL and NUMERIC are rejected here because they must be built with the scale
		// constructor.
		if (jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC) {
			throw new IllegalArgumentException(
					"El tipo especificado  requiere una escala");
		}
		m_jdbcType = jdbcType;
	}

	/**
	 * Constructor para tipos con escala (<code>&gt;=0</code>).
	 * @param jdbcType tipo JDBC (Types.xxx)
	 * @see OutParameter#OutParameter(int)
	 */
	public OutParameter(int jdbcType, int scale) {
		// Only DECIMAL and NUMERIC are accepted, and only with a scale of 0 or more.
		if (jdbcType != Types.DECIMAL && jdbcType != Types.NUMERIC) {
			throw new IllegalArgumentException(
					"El tipo especificado NO requiere una escala");
		}
		if (scale < 0) {
			throw new IllegalArgumentException();
		}
		m_jdbcType = jdbcType;
		m_scale = scale;
	}

	/**
	 * Devuelve el valor del parámetro de salida.
	 * 
	 * @return Object objeto que corresponde al tipo JDBC t<br/>
	 *   o <code>null</code> si el parámetro no ha sido evaluado<br/>
	 *   o el valor <i>null</i> fue recibido como parámetro de salida.
	 */
	public Object getValue() {
		return m_value;
	}

	public int getScale() {
		return m_scale;
	}

	/**
	 * Conversión a representación de cadena.
	 * @see sba.common.util.StringUtil#toString
	 */
	public String toString() {
		// A scale of -1 is shown as null.
		Object[] attrValPairs = { "jdbc-type", String.valueOf(m_jdbcType),
				"scale", m_scale < 0 ? null : String.valueOf(m_scale), "value",
				m_value };
		return StringUtil.toString(getClass(), attrValPairs);
	}

	/* package */

	OutParameter() {
	}

	int getJdbcType() {
		return m_jdbcType;
	}

	void setValue(Object value) {
		m_value = value;
	}

	/* private */

	private int m_jdbcType;
	/**
	 * -1 means no scale. Only the two-argument constructor stores a value of 0 or more.
	 */
	private int m_scale = -1; //default o sin escala
	private Object m_value;
}

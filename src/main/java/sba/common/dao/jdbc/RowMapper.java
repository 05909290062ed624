package sba.common.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Objeto de acceso a tuplas.
 * Cada invocación a {@link #map(ResultSet)} debe preservar los datos de los
 * parámetros de tipo BLOB/CLOB
 * @see java.io.InputStream
 * @see java.io.StringWriter
 * @see java.io.Writer
 */
public interface RowMapper {

	/**
	 * Realiza el mapeo de los datos del ResultSet a un nuevo objeto.
	 * no invoca al método close() ni la operación next()
	 */
	Object map(ResultSet rs) throws SQLException;

}

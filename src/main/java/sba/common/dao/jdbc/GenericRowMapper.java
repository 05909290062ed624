package sba.common.dao.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import sba.common.util.TinyMap;

/**
 * Provee mapping de un cursor base de datos como un objeto arbitrario,
 * para cuando se desconoce la estructura de la tabla consultada.
 * Las columnas se indexan por sus nombres,
 * y los valores obtenidos con el <code>java.sql.ResultSet.getObject</code>.
 * @hidden
 */
public class GenericRowMapper implements RowMapper
{


    public Object map( ResultSet rs ) throws SQLException
    {
        // Metadata is cached by ResultSet identity and reread only when a different cursor
        // arrives.
        if (rs != m_rs)
        {
            m_rs = rs;
            m_metaData = m_rs.getMetaData();
        }

        int columnCount = m_metaData.getColumnCount();
        // A new map per row is keyed by column name. SQL NULL comes back from getObject as null.
        TinyMap columnMap = new TinyMap(columnCount);
        for (int i=1; i<=columnCount; i++) 
        {
            columnMap.put(m_metaData.getColumnName(i), rs.getObject(i));
        }
        return columnMap;
    }


    private ResultSet m_rs;
    private ResultSetMetaData m_metaData;

}

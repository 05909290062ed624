/*
 * Dumps the rows of a JDBC result set to a comma-separated file and writes two companion files,
 * .par and .ctl, that tell a bulk loader how to read it into a table. Call open first to fix the
 * table, directory and base name and to create the csv writer. Each map call then appends one row,
 * and close flushes and closes the csv. The first map call for a given ResultSet reads its
 * metadata, caches a type code per column and writes the par and ctl files. map returns null: the
 * file output is its only effect.
 */
package sba.common.dao.jdbc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import sba.common.util.DateUtil;
import sba.common.util.StringUtil;

/**
 * Provee mapping de un cursor base de datos con salida en formato "csv",
 * donde los contenidos de la fila se encuentran separados por comas.
 * Adem&aacute;s genera los archivos <b>par</b> y <b>ctl</b> para la carga
 * de los datos.
 * @hidden
 */
public class CsvWriterRowMapper implements RowMapper
{

   /**
    * Abre el archivo csv.
    * @param tableName Nombre de la tabla.
    * @param dirName   Nombre del directorio.
    * @param baseFileName Nombre del archivo base.
    */
    public void open( String tableName, String dirName, String baseFileName )
      throws IOException
    {
        // These names are kept for init, which builds the par and ctl files from them when the
        // first row arrives.
        m_tableName    = tableName;
        m_dirName      = dirName;
        m_baseFileName = baseFileName;

        // For example, directory "/tmp" and base "emp" give "/tmp/emp.csv"; the par and ctl files
        // use the same directory and base. FileWriter truncates an existing file and writes in the
        // platform default charset.
        String file = StringUtil.concat(m_dirName, "/", m_baseFileName, ".csv");
        m_writer = new BufferedWriter(new FileWriter(file));
    }


    public Object map( ResultSet rs ) throws SQLException
    {
        try
        {
            // Metadata is read again only when a different ResultSet object is passed; rows of the
            // same one reuse the cached type arrays. A new ResultSet also rewrites the par and ctl
            // files.
            if (rs != m_rs)
            {
                m_rs = rs;
                init();
            }
            // Columns are 1-based as in JDBC. A comma goes before every column but the first, so a
            // three-column row becomes v1,v2,v3 followed by a newline.
            for (int i=1; i<=m_columnCount; i++)
            {
                if (i != 1)
                {
                    m_writer.write(FIELD_SEPARATOR);
                }
                writeValue(i);
            }
            m_writer.write(RECORD_SEPARATOR);
        }
        catch (IOException exc)
        {
            // map declares only SQLException, so write failures are wrapped with the IOException
            // kept as the cause.
            throw (SQLException) (new SQLException()).initCause(exc);
        }
        // No object is built for the row; its only result is the line written to the file.
        return null;
    }


    public void close() throws IOException
    {
        // Call this after the last map, because the BufferedWriter may still hold rows that have
        // not reached the file. The par and ctl writers are closed in their own methods.
        m_writer.close();
    }


    private void init() throws SQLException, IOException
    {
        ResultSetMetaData metaData = m_rs.getMetaData();
        m_columnCount = metaData.getColumnCount();
        // The arrays hold one extra slot so the JDBC column index can be used directly; slot 0 is
        // unused.
        m_sqlTypes = new int[1+m_columnCount];
        m_numericTypes = new int[1+m_columnCount];
        int length;
        for (int i=1; i<=m_columnCount; i++)
        {
            m_sqlTypes[i] = metaData.getColumnType(i);
            switch (m_sqlTypes[i])
      		{
      		 case Types.NUMERIC :
           case Types.DECIMAL :
           case Types.FLOAT :
           case Types.REAL :
           case Types.DOUBLE :
               // Only NUMERIC and DECIMAL of scale 0 get a primitive reader: precision up to 9
               // reads as int, up to 18 as long. Those limits are the digits that always fit. A
               // NUMBER(12,0) is read as long, a NUMBER(20,0) as BigDecimal. Any other value,
               // floating types included, stays 0, the array default, and takes the BigDecimal
               // path, which keeps the fraction.
               if (metaData.getScale(i) == 0 && (m_sqlTypes[i] == Types.NUMERIC
                     || m_sqlTypes[i] == Types.DECIMAL))
               {
                  length = metaData.getPrecision(i);
                  if (length <= 9)
                  {
                     m_numericTypes[i] = NUMERIC_INT;
                  }
                  else if (length <= 18)
                  {
                     m_numericTypes[i] = NUMERIC_LONG;
                  }
               }
     		}
        }

        // Both files are built from this result set's metadata, before any row value is written.
        writeParFile();
        writeCtlFile(metaData);
    }


    private void writeParFile() throws IOException
    {
        String file = StringUtil.concat(m_dirName, "/", m_baseFileName, ".par");
        Writer writer = null;
        try
        {
            writer = new FileWriter(file);
            String content = PAR_FILE_TMPL;
            // Every <FILE> marker becomes the base name, so base "emp" gives control = emp.ctl,
            // log = emp.log and bad = emp.bad.
            content = content.replace("<FILE>", m_baseFileName);
            writer.write(content);
        }
        finally
        {
            // The close sits in finally so a failed write does not leave the file open. If the
            // constructor fails, writer stays null and there is nothing to close.
            if (writer != null)
            {
                writer.close();
            }
        }
    }


    private void writeCtlFile( ResultSetMetaData metaData )
      throws SQLException, IOException
    {
        String file = StringUtil.concat(m_dirName, "/", m_baseFileName, ".ctl");
        Writer writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(file));
            String content = CTL_FILE_BEGIN_TMPL;
            // <FILE> names the csv to read and <TABLE> the target table.
            content = content.replace("<FILE>", m_baseFileName);
            content = content.replace("<TABLE>", m_tableName);
            writer.write(content);

            String line = null;
            for (int i=1; i<=m_columnCount; i++)
            {
                // Column types map to loader field types. CHAR is listed by name and length, with
                // no nullif clause.
                switch (metaData.getColumnType(i))
                {
                case ORACLE_TIMESTAMPNS :
                case ORACLE_TIMESTAMPTZ :
                case ORACLE_TIMESTAMPLTZ : 
                    line = CTL_LINE_TIMESTAMP;
                    break;

                case Types.BIT :
                case Types.TINYINT :
                case Types.BIGINT :
                case Types.INTEGER :
                case Types.SMALLINT :
                case Types.BOOLEAN :
                    line = CTL_LINE_INTEGER;
                    break;

                case Types.NUMERIC :
                    // A NUMERIC of scale 0, such as a (10,0) column, loads as integer, and one of
                    // scale 2 loads as decimal. A DECIMAL column always gets the decimal line,
                    // whatever its scale.
                    line = (metaData.getScale(i) == 0)
                         ? CTL_LINE_INTEGER : CTL_LINE_DECIMAL;
                    break;

                case Types.DECIMAL :
                case Types.FLOAT :
                case Types.DOUBLE :
                case Types.REAL :
                    line = CTL_LINE_DECIMAL;
                    break;

                case Types.DATE :
                case Types.TIME :
                case Types.TIMESTAMP :
                    line = CTL_LINE_DATE_TIME;
                    break;

                case Types.CHAR :
                    line = null;
                    break;

                default :
                    line = CTL_LINE_VARCHAR;
                }
                // Character fields declare the column's length, never below the loader's default of
                // 255, so longer values are not rejected.
                String length = Integer.toString(Math.max(metaData.getPrecision(i), 255));
                if (line == null)
                {
                    line = StringUtil.concat(metaData.getColumnName(i), " char(", length, ")");
                }
                else
                {
                    // A template can hold <COLUMN> several times, as the date/time one does, and
                    // replace substitutes every occurrence.
                    line = line.replace("<COLUMN>", metaData.getColumnName(i))
                        .replace("<LENGTH>", length);
                }
                writer.write('\t');
                writer.write(line);
                // Every field line ends with a comma except the last, which is followed directly
                // by the closing parenthesis.
                if (i != m_columnCount)
                {
                    writer.write(',');
                }
                writer.write('\n');
            }
            writer.write(CTL_FILE_END_TMPL);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    
    private void writeValue( int column )
        throws SQLException, IOException
    {
        // Dispatches on the type code cached by init. In every branch a SQL NULL writes nothing,
        // which leaves an empty field between the commas.
        switch (m_sqlTypes[column])
        {
        case Types.OTHER :
            {
                // Any value of this type is written as its toString text, quoted when needed.
                Object val = m_rs.getObject(column);
                if (val != null)
                {
                    writeQuotedValue(val.toString());
                }
                break;
            } 

        case Types.CHAR :
        case Types.VARCHAR :
            {
                String val = m_rs.getString(column);
                if (val != null)
                {
                    // Single characters skip writeQuotedValue, but for a line break. A lone quote
                    // becomes four quote characters, and a lone comma becomes a quoted comma.
                    if (val.length() != 1)
                    {
                        writeQuotedValue(val);
                    }
                    else
                    {
                        char ch = val.charAt(0);
                        if (ch == QUOTE_CHAR)
                        {
                            m_writer.write("\"\"\"\"");
                        }
                        else if (ch == FIELD_SEPARATOR)
                        {
                            m_writer.write("\",\"");
                        }
                        else if (ch == '\n' || ch == '\r')
                        {
                            writeQuotedValue(val);
                        }
                        else
                        {
                            m_writer.write(ch);
                        }
                    }
                }
                break;
            }

        case Types.INTEGER :
        case Types.BIT :
        case Types.TINYINT :
        case Types.SMALLINT :
        case Types.BOOLEAN :
            {
                int val = m_rs.getInt(column);
                // The wasNull check is needed because getInt returns 0 for NULL; without it a NULL
                // would be written as 0.
                if (!m_rs.wasNull())
                {
                    writeInt(val);
                }
                break;
            } 

        case Types.BIGINT :
            {
                long val = m_rs.getLong(column);
                if (!m_rs.wasNull())
                {
                    writeLong(val);
                }
                break;
            }

        case Types.NUMERIC :
        case Types.DECIMAL :
        case Types.FLOAT :
        case Types.REAL : 
        case Types.DOUBLE :
            {
                // The reader kind was chosen in init: NUMERIC_INT, NUMERIC_LONG, or the default 0
                // for every other column.
                switch (m_numericTypes[column])
                {
                case NUMERIC_INT:
                    {
                        int val = m_rs.getInt(column);
                        if (!m_rs.wasNull())
                        {
                            writeInt(val);
                        }
                    }
                    break;
                case NUMERIC_LONG:
                    {
                        long val = m_rs.getLong(column);
                        if (!m_rs.wasNull()) 
                        {
                            writeLong(val);
                        }
                    }
                    break;
        			default :
        				{
        					// getBigDecimal returns null for NULL, so this branch needs no wasNull
        					// check.
        					BigDecimal val = m_rs.getBigDecimal(column);
        					if (val != null)
        					{
        						m_writer.write(val.toString());
        					}
        				}
                }
    			}
            break;

        case Types.DATE :
        case Types.TIMESTAMP :
            {
                // DATE columns are also read as Timestamp, so DATE and TIMESTAMP share one output
                // format.
                Date val = m_rs.getTimestamp(column);
                if (val != null)
                {
                    m_writer.write(DateUtil.fastDateFormat(val, 0));
                }
                break;
            }
        case Types.TIME :
            {
                Date val = m_rs.getTime(column);
                if (val != null)
                {
                    m_writer.write(DateUtil.fastDateFormat(val, 2));
                }
                break;
            }

        case ORACLE_TIMESTAMPNS :
        case ORACLE_TIMESTAMPTZ :
        case ORACLE_TIMESTAMPLTZ :
            {
                Timestamp val = m_rs.getTimestamp(column);
                if (val != null)
                {
                    m_writer.write(DateUtil.fastDateFormat(val));
                }
                break;
            }

        // Any type code not listed above, such as BINARY or BLOB, fails the whole row with an
        // exception naming the column's type code and type name.
        default :
            {
                ResultSetMetaData metaData = m_rs.getMetaData();
                throw new SQLException("Tipo SQL no contemplado: "
                   + "ColumnType=" + metaData.getColumnType(column) + ", "
                   + "ColumnTypeName=" + metaData.getColumnTypeName(column));
            }
        }
    }


    private void writeQuotedValue( String val ) throws IOException
    {
        // Quotes are added only if the value has a quote, comma or line break, and inner quotes
        // are doubled. For example, a"b becomes "a""b".
        int i = val.indexOf(QUOTE_CHAR);
        if (i == -1)
        {
            i = val.indexOf(FIELD_SEPARATOR);
        }
        if (i == -1)
        {
            i = val.indexOf('\n');
        }
        if (i == -1)
        {
            i = val.indexOf('\r');
        }
        if (i == -1)
        {
            m_writer.write(val);
        }
        else
        {
            m_writer.write(QUOTE_CHAR);
            for (i=0; i<val.length(); i++)
            {
                char ch = val.charAt(i);
                if (ch == QUOTE_CHAR)
                {
                    m_writer.write("\"\"");
                }
                else
                {
                    m_writer.write(ch);
                }
            }
            m_writer.write(QUOTE_CHAR);
        }
    }


    private void writeInt( int val ) throws IOException
    {
        // Values from 0 to 99 are written digit by digit without building a String: 42 writes '4'
        // then '2', and 7 writes '7'. Negatives and values of 100 or more go through
        // Integer.toString.
        if (val < 0 || val >= 100)
        {
        	   m_writer.write(Integer.toString(val));
        }
        else if (val >= 10)
        {
        	   m_writer.write((char)('0' + (val / 10)));
        	   m_writer.write((char)('0' + (val % 10)));
        }
        else
        {
        	   m_writer.write((char)('0' + val));
        }
    }


    private void writeLong( long val ) throws IOException
    {
        // This is the same fast path as writeInt; the char arithmetic is valid only because val is
        // below 100 in these branches.
        if (val < 0 || val >= 100)
        {
        	   m_writer.write(Long.toString(val, 10));
        }
        else if (val >= 10)
        {
        	   m_writer.write((char)('0' + (val / 10)));
        	   m_writer.write((char)('0' + (val % 10)));
        }
        else
        {
        	   m_writer.write((char)('0' + val));
        }
    }


    
	private String m_tableName;
	private String m_dirName;
	private String m_baseFileName;
	/**
	 * Created by open and written by map; it is null until open runs, so open must come before the
	 * first map.
	 */
	private Writer m_writer;

	/**
	 * The last ResultSet seen, compared by reference in map to decide when to read metadata again.
	 */
	private ResultSet m_rs;
	private int m_columnCount;
	private int[] m_sqlTypes; 
	/**
	 * Holds, per column, NUMERIC_INT, NUMERIC_LONG, or 0 for the BigDecimal path.
	 */
	private int[] m_numericTypes; 


    private static final char FIELD_SEPARATOR  = ',';
    private static final char RECORD_SEPARATOR = '\n';
    private static final char QUOTE_CHAR = '"';

    /**
     * The codes start at 1 so that 0, the array default, means neither.
     */
    private static final int NUMERIC_INT  = 1;
    private static final int NUMERIC_LONG = 2;

    private static final String PAR_FILE_TMPL =
        "control = <FILE>.ctl\n" +
        "log     = <FILE>.log\n" +
        "bad     = <FILE>.bad\n";

    /**
     * The fields line tells the loader that fields are comma-separated and may be enclosed in
     * double quotes, which matches the quoting done by writeQuotedValue.
     */
    private static final String CTL_FILE_BEGIN_TMPL =
        "load data\n"
      + "infile '<FILE>.csv'\n"
      + "-- Loading Method: empty table: insert; non-empty table: append, replace, or truncate\n"
      + "append\n"
      + "into table <TABLE>\n"
      + "fields terminated by ',' optionally enclosed by '\"'\n"
      + "trailing nullcols\n"
      + "(\n";
    private static final String CTL_FILE_END_TMPL =
        ")\n";

    private static final String CTL_LINE_VARCHAR =
        "<COLUMN> char(<LENGTH>) nullif (<COLUMN>=blanks)";
    private static final String CTL_LINE_INTEGER =
        "<COLUMN> integer external nullif (<COLUMN>=blanks)";
    private static final String CTL_LINE_DECIMAL =
        "<COLUMN> decimal external nullif (<COLUMN>=blanks)";
    /**
     * A value that is 8 characters long gets a fixed date put in front before parsing, so a value
     * like 10:15:00 loads as 1970-01-01 10:15:00.
     */
    private static final String CTL_LINE_DATE_TIME =
        "<COLUMN> timestamp \"yyyy-mm-dd hh24:mi:ss\" nullif (<COLUMN>=blanks)\n"
      + "\t\t\"decode(length(:<COLUMN>), 8, '1970-01-01 '||:<COLUMN>, :<COLUMN>)\"";
    private static final String CTL_LINE_TIMESTAMP =
        "<COLUMN> timestamp \"yyyy-mm-dd hh24:mi:ss.ff9\" nullif (<COLUMN>=blanks)";

   /**
    * These type codes lie outside java.sql.Types and are matched in both the ctl switch and the
    * value switch. They are loaded with nine fractional-second digits and written with the
    * one-argument fastDateFormat.
    */
   public static final int ORACLE_TIMESTAMPNS = -100;
   public static final int ORACLE_TIMESTAMPTZ = -101;
   public static final int ORACLE_TIMESTAMPLTZ = -102;
}

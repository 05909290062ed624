package sba.common.dao.query;

import java.io.IOException;
import java.io.Writer;

import sba.common.dao.DaoException;

/**
 * Implementation that writes the iterator to a character stream
 * using CSV format (comma separated values).
 */
public final class CsvWriter
    extends QueryResultWriter
{
    /**
    * Creates a CSV writer given a <code>QueryResult</code>
    * and a character stream.
    * Use the default buffer size.
    *
    * @param queryResult query result 
    * @param writer character stream that the record iterator is written to
    */
    public CsvWriter(QueryResult queryResult,
                          Writer writer)
    {
        super(queryResult, writer);
    }

    /**
    * Creates a CSV writer given a <code>QueryResult</code>
    * and a character stream.
    *
    * @param queryResult query result 
    * @param writer character stream that the record iterator is written to
    * @param useBuffer true, if a buffered character stream should be used;
    *    otherwise, write directly to <code>writer</code>
    */
    public CsvWriter(QueryResult queryResult,
                          Writer writer,
                          boolean useBuffer)
    {
        super(queryResult, writer, useBuffer);
    }

    /**
    * Creates a CSV writer given a <code>QueryResult</code>
    * and a character stream. Use a buffered character stream,
    * whose internal buffer has the given size.
    *
    * @param queryResult query result 
    * @param writer character stream that the record iterator is written to
    * @param bufferSize size of buffer used for buffered writer
    */
    public CsvWriter(QueryResult queryResult,
                          Writer writer,
                          int bufferSize)
    {
        super(queryResult, writer, bufferSize);
    }

    /**
    * Sets the separator character used to separate fields.
    * Default value is comma (',').
    *
    * @param fieldSeparator field separator character
    * @exception IllegalArgumentException if <code>fieldSeparator</code>
    *    is equal to the quote character
    */
    public void setFieldSeparator(char fieldSeparator)
    {
        // If the separator equalled the quote, writeQuoted could not tell an escaped quote from a
        // field boundary.
        if (fieldSeparator == QUOTE_CHAR) {
            throw new IllegalArgumentException();
        }
        m_fieldSeparator = fieldSeparator;
    }

    /**
     * Iterates over the query result and
     * writes each record's fields in CSV format.
     * After completion, closes the character stream and the query
     * result, even in the case of an exception.
     */
    public void write()
        throws IOException, DaoException
    {
        try {
            // The header row uses each field's description, which always goes through writeQuoted.
            Field[] fields = m_queryResult.getUnionFields();
            boolean[] quotedValue = new boolean[fields.length];

            for (int i = 0; i < fields.length; i++) {
                if (i != 0) {
                    m_writer.write(m_fieldSeparator);
                }
                writeQuoted(fields[i].getDescription().getMessage());

                // Set quoted flag ?
                if (fields[i] instanceof StringField) {
                    // Only StringField values are quoted. Other types are written exactly as
                    // toString returns them.
                    quotedValue[i] = true;
                }
            }

            m_writer.write(m_lineSeparator);

            while (m_queryResult.hasNext()) {
                m_queryResult.next();
                Object[] values = m_queryResult.getUnionValues();

                for (int i = 0; i < fields.length; i++) {
                    // A null string writes nothing between separators, giving an empty field, e.g.
                    // "a,,c".
                    String value = fields[i].toString(values[i]);

                    if (i != 0) {
                        m_writer.write(m_fieldSeparator);
                    }
                    if (value != null) {
                        if (quotedValue[i]) {
                            writeQuoted(value);
                        }
                        else {
                            m_writer.write(value);
                        }
                    }
                }

                m_writer.write(m_lineSeparator);
            }
        }
        finally {
            // The nested finally closes the query result even when closing the writer throws.
            try {
                m_writer.close();
            }
            finally {
                m_queryResult.close();
            }
        }
    }

    private void writeQuoted(String value)
        throws IOException
    {
        // Quoting is used only when the value holds a quote, the separator or a line break, which
        // would otherwise split the record.
        int i = value.indexOf(QUOTE_CHAR);
        if (i == -1) {
            i = value.indexOf(m_fieldSeparator);
        }
        if (i == -1) {
            i = value.indexOf('\n');
        }
        if (i == -1) {
            i = value.indexOf('\r');
        }

        // No quote needed ?
        if (i == -1) {
            m_writer.write(value);
        }
        else {
            m_writer.write(QUOTE_CHAR);
            int len = value.length();
            for (i = 0; i < len; i++) {
                char ch = value.charAt(i);
                // Quotes are doubled inside the quoted value: he said "hi" becomes "he said
                // ""hi""".
                if (ch == QUOTE_CHAR) {
                    m_writer.write(QUOTE_CHAR);
                }
                m_writer.write(ch);
            }
            m_writer.write(QUOTE_CHAR);
        }
    }

    // Instance data:

    private char m_fieldSeparator = ',';

    private static final char QUOTE_CHAR = '"';
}

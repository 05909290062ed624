package sba.common.dao.query;

import java.io.IOException;
import java.io.Writer;

import sba.common.dao.DaoException;

/**
   Writes a QueryResult into an XML stream.

   @display.name XmlWriter
   @display.package sba.common.dao.query
*/
public final class XmlWriter extends QueryResultWriter {

    /**
       Construct this XmlWriter.

       @param queryResult  query result to be written.
       @param writer  target writer.
    */
    public XmlWriter(QueryResult queryResult, Writer writer) {
        super(queryResult, writer);
    }

    /**
       Constructor.

       @param queryResult  query result to be written.
       @param writer  target writer.
       @param useBuffer  defines if specified Writer should be buffered or not
       (if it's already buffered there is no use to re-buffer it).  If true
       uses default buffer size; otherwise writes directly to the writer with
       no buffering.
    */
    public XmlWriter(QueryResult queryResult, Writer writer, boolean useBuffer) {
        super(queryResult, writer, useBuffer);
    }

    /**
       Constructor.

       @param queryResult  query result to be written.
       @param writer  target writer.
       @param bufferSize  size of the buffer.
    */
    public XmlWriter(QueryResult queryResult, Writer writer, int bufferSize) {
        super(queryResult, writer, bufferSize);
    }

    /**
       Set the file encoding declared in this XML output.  If not set, no
       encoding is declared.  This possibly will not match the output because
       the character encoding for the target Writer is already set.

       @param encoding  character encoding to be used.
    */
    public void setEncoding(String encoding) {
        m_encoding = encoding;
    }

    /**
       Set the root element tag name.

       @param rootElement root element tag name.
    */
    public void setRootElement(String rootElement) {
        m_rootElement = rootElement;
    }

    /**
       Set the indentation for XML output.

       @param indentation indentation for XML output.
    */
    public void setIndentation(String indentation) {
        m_indentation = indentation;
    }


    /**
       Gets the QueryResult and writes the XML representation into
       the writer.  After writing all the results, this method closes
       the QueryResult and the Writer.

       @throws IOException if a error occurs writing into target writer.
       @throws DaoException if a error occurs reading the QueryResult.
    */
    public void write() throws IOException, DaoException {
        // Output order is header, root start, each record with its fields, and root end. Records
        // are at indentation level 1 and fields at level 2.
        try {
            // write header
            m_writer.write("<?xml version=\"1.0");
            // The quote after 1.0 is closed by whichever write comes next. The header is either
            // version="1.0" standalone="yes" or has encoding="..." between the two.
            if (m_encoding != null) {
                m_writer.write("\" encoding=\"");
                m_writer.write(m_encoding);
            }
            m_writer.write("\" standalone=\"yes\"?>");
            m_writer.write(m_lineSeparator);

            // write root start.
            writeTag(m_rootElement, false, 0);
            m_writer.write(m_lineSeparator);

            while (m_queryResult.hasNext()) {
                m_queryResult.next();

                // write record start.
                String recordId = m_queryResult.getRecord().getId();
                writeTag(recordId, false, 1);
                m_writer.write(m_lineSeparator);

                // write all non-null fields
                int fieldCount = m_queryResult.getFieldCount();
                // A field whose string form is null gets no element at all, so a null value and an
                // absent field look the same in the output.
                for (short i = 0; i < fieldCount; i++) {
                    Field field = m_queryResult.getField(i);
                    String value = field.toString(m_queryResult.getValue(i));
                    if (value == null) {
                        continue;
                    }

                    // write escaped data
                    String tag = field.getId();
                    writeTag(tag, false, 2);
                    writeEscaped(value);
                    // The closing tag uses level 0 so that it stays on the same line as the
                    // opening tag and the value.
                    writeTag(tag, true, 0);
                    m_writer.write(m_lineSeparator);
                }

                // write record end.
                writeTag(recordId, true, 1);
                m_writer.write(m_lineSeparator);
            }

            // write root end.
            writeTag(m_rootElement, true, 0);
            m_writer.write(m_lineSeparator);
        } finally {
            // The writer is closed first, and the nested finally still closes the query result if
            // closing the writer throws.
            try {
                m_writer.close();
            } finally {
                m_queryResult.close();
            }
        }
    }


    /**
     * Writes the indentation string once per level, then <tag> or </tag>. Tag names come from
     * record and field ids and are written as given.
     */
    private void writeTag(String tag, boolean close, int indentationLevel)
    throws IOException {
        for (int i = 0; i < indentationLevel; i++) {
            m_writer.write(m_indentation);
        }
        m_writer.write('<');
        if (close) {
            m_writer.write('/');
        }
        m_writer.write(tag);
        m_writer.write('>');
    }

    /**
     * Only &, < and > are replaced; every other character is written unchanged. For example, "a<b
     * & c" becomes "a&lt;b &amp; c".
     */
    private void writeEscaped(String value) throws IOException {
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            if (ch == '&') {
                m_writer.write("&amp;");
            } else if (ch == '<') {
                m_writer.write("&lt;");
            } else if (ch == '>') {
                m_writer.write("&gt;");
            } else {
                m_writer.write(ch);
            }
        }
    }


    private String m_encoding;

    /**
     * Default root name. setRootElement must be called before write() to change it.
     */
    private String m_rootElement = "records";

    /**
     * One tab per indentation level unless setIndentation is called first.
     */
    private String m_indentation = "\t";
}

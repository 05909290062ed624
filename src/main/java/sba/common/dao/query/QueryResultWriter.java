package sba.common.dao.query;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import sba.common.dao.DaoException;

/**
 * QueryResultWriter transforms a QueryResult into an external representation and
 * writes the output to a Writer.
 *
 * This abstract class is the base class for various transformation options.
 *
 */
public abstract class QueryResultWriter {    

    protected Writer m_writer;
    
    protected QueryResult m_queryResult;
    
    /**
     * Construct QueryResultWriter for specified QueryResult and Writer.
     *
     * If the Writer is an instance of java.io.BufferedWriter, no additional buffering
     * is provided.  Otherwise a buffered writer with default size is used.
     *
     * @param queryResult the QueryResult to process
     *
     * @param writer the Writer to return the QueryResult as a string.
     */
    public QueryResultWriter(QueryResult queryResult, Writer writer) {
        // A bufferSize of 0 means a default-size BufferedWriter, unless writer already is one.
        this(queryResult, writer, 0);
    }
            
    /**
     * Construct QueryResultWriter for specified QueryResult, Writer, and parameters.
     *
     * If the Writer is an instance of java.io.BufferedWriter, no additional buffering
     * is provided.
     *
     * @param queryResult QueryResult to process
     *
     * @param writer the Writer to return the QueryResult as a string.
     *
     * @param useBuffer if writer is not a java.io.BufferedWriter and
     * useBuffer is true, a buffered writer with default size is
     * created.
     */
    public QueryResultWriter(QueryResult queryResult, Writer writer, boolean useBuffer) {
        // true maps to 0 (default-size buffer) and false maps to -1 (no wrapping).
        this(queryResult, writer, (useBuffer ? 0 : -1));
    }

    /**
     * Construct QueryResultWriter for specified QueryResult, Writer, and buffer size.
     *
     * If the Writer is an instance of java.io.BufferedWriter, no additional buffering
     * is provided.  Otherwise a buffered writer is used.
     *
     * @param queryResult QueryResult to process
     *
     * @param writer the Writer to return the QueryResult as a string.
     *
     * @param bufferSize less than 0 indicates no use of java.io.BufferedWriter. 0 or greater
     * wraps writer with a BufferedWriter with the specified size.  0 (default) specifies the default
     * size of a BufferedWriter.
     */
    public QueryResultWriter(QueryResult queryResult, Writer writer, int bufferSize) {
        // Both arguments are required and are checked before any wrapping, so a null writer never
        // reaches the BufferedWriter constructor.
        if (writer == null || queryResult == null) throw new IllegalArgumentException();
        // An existing BufferedWriter is used as is, whatever bufferSize says, so output is never
        // buffered twice.
        if (!(writer instanceof BufferedWriter)) {
            if (bufferSize == 0) {
                writer = new BufferedWriter(writer);
            } else if (bufferSize > 0) {
                writer = new BufferedWriter(writer, bufferSize);
            }
        }
        // m_writer may wrap the caller's writer, so output only reaches the caller's writer once
        // m_writer is flushed or closed.
        m_writer = writer;
        m_queryResult = queryResult;
    }
            
    /**
     * The static DEFAULT_LINE_SEP is set when the class loads, so it is ready here even though it
     * is declared further down.
     */
    protected String m_lineSeparator = DEFAULT_LINE_SEP;
    
    /**
     * Set the line separator to the specified string.
     * @exception IllegalArgumentException if lineSeparator is null.
     */
    public void setLineSeparator(String lineSeparator) {
        // Null is rejected, but an empty string is accepted.
        if (lineSeparator == null) throw new IllegalArgumentException();
        m_lineSeparator = lineSeparator;
    }
    
    /**
     * "line.separator" from System properties
     */
    protected static final String DEFAULT_LINE_SEP = System.getProperty("line.separator");

    /**
     * Transform the QueryResult into an external representation and
     * write the output to the Writer provided to the implementation of this
     * class.
     */
    abstract public void write() throws IOException, DaoException;
    
}

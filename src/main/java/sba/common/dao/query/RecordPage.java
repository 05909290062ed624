/*
 * Holds one page of query results as raw bytes in a linked chain of DataBlocks: a record section
 * followed by a truncated-record section, plus a record count. writeExternal writes the superclass
 * state, then three ints (records size, truncated size, count), then the bytes of both sections.
 * readExternal reads in the same order and rebuilds the chain with readBlocks, cutting it into
 * blocks of at most sm_blockSize. That block size is read once from the environment when the class
 * loads.
 */
package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.io.DataBlock;
import sba.common.logging.LoggerUtil;
import sba.common.resource.Environment;
import sba.common.resource.ResourceException;
import sba.common.service.ejb.DataIteratorPage;
import sba.common.util.StringUtil;

/**
 * Query results written to RecordPage are in binary format for multiple subtypes of Records. 
 *
 * An array of bytes contains n number generic record followed by an array of bytes for m number of truncated records.
 *
 */
public final class RecordPage extends DataIteratorPage {
    
    /**
     * Byte length of the record section at the start of the chain.
     */
    int m_recordsSize;
    
    /**
     * Byte length of the truncated-record section that follows the records.
     */
    int m_truncatedRecordSize;

    /**
     * Head of the chain, walked through m_next; null after readExternal when both sizes are zero.
     */
    DataBlock m_blocks;

    /**
     * Number of records on the page, reported by available.
     */
    int m_recordCount;
    
    /**
     * Empty page whose state is filled in by readExternal.
     */
    public RecordPage() {}

    /**
     * The page is only logged at FINEST, and toString is built only when that level is enabled.
     */
    public RecordPage(boolean lastPage, boolean truncatedResult, 
                     DataBlock block, int recordCount, 
                     int recordsSize, int truncatedRecordSize) {
        super(lastPage, truncatedResult);
        m_blocks = block;
        m_recordCount = recordCount;
        m_recordsSize = recordsSize;
        m_truncatedRecordSize = truncatedRecordSize;
        if (sm_logger.isLoggable(Level.FINEST)) {
            sm_logger.finest(this.toString());
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(m_recordsSize);
        out.writeInt(m_truncatedRecordSize);
        out.writeInt(m_recordCount);
        int len;
        // Writes records plus truncated bytes, taking at most one block's length per step. For
        // example, 2500 bytes in 1024-byte blocks are written as 1024, 1024 and 452. The chain
        // must hold at least that many bytes. m_blocks keeps pointing at the first block, so the
        // page can be written again.
        DataBlock block = m_blocks;
        // With both sizes zero the loop body never runs, so no block is touched.
        for (int i = m_recordsSize + m_truncatedRecordSize;  i != 0;  i -= len) {
            len = Math.min(i, block.m_bytes.length);
            out.write(block.m_bytes, 0, len);
            block = block.m_next;
        }
    }

    /**
     * The three ints must be read before readBlocks, which needs both section sizes.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_recordsSize = in.readInt();
        m_truncatedRecordSize = in.readInt();
        m_recordCount = in.readInt();
        m_blocks = readBlocks(in, m_recordsSize, m_truncatedRecordSize);
        if (sm_logger.isLoggable(Level.FINEST)) {
            sm_logger.finest(this.toString());
        }
    }

    /**
     * Counts records, not bytes.
     */
    public int available() {return m_recordCount;}

    public String toString() {
        Object[] attrValPairs = {
            "last-page", Boolean.valueOf(isLastPage()),
            "truncated-result", Boolean.valueOf(isTruncatedResult()),
            "records-size", Integer.toString(m_recordsSize),
            "truncated-record-size", Integer.toString(m_truncatedRecordSize),
            "record-count", Integer.toString(m_recordCount)};
        return StringUtil.toString(RecordPage.class, attrValPairs);
    }

    static final long serialVersionUID = 2L;

    private static final String BLOCK_SIZE_PROPERTY = "serialization.page.block.size";
    private static final int BLOCK_SIZE_DEFAULT = 1024;

    private static final Logger sm_logger = LoggerUtil.getLogger(RecordPage.class);

    /**
     * Assigned in the finally block so that the blank final gets a value on every path out of the
     * try, including when the environment lookup fails.
     */
    private static final int sm_blockSize;

    static {
        // If the lookup throws ResourceException, it is logged as SEVERE and this default of 1024
        // stays in effect.
        int blockSize = BLOCK_SIZE_DEFAULT;
        try {
            Environment env = Environment.getInstance();
            blockSize = env.getInt(BLOCK_SIZE_PROPERTY, blockSize);
            String msg = StringUtil.concat("Env. Property: ", BLOCK_SIZE_PROPERTY, "=", Integer.toString(blockSize));
            sm_logger.config(msg);
        } catch (ResourceException exc) {
            sm_logger.log(Level.SEVERE, null, exc);
        } finally {        
            sm_blockSize = blockSize;
        }
    }

    /**
     * Each section is cut separately, so no block spans both records and truncated records. For
     * example, with a block size of 1024, a records size of 1500 and a truncated size of 300, the
     * blocks are 1024, 476 and 300 bytes. Returns null when both sizes are zero.
     */
    private static final DataBlock readBlocks(ObjectInput in, int recordsSize, int truncatedRecordSize) throws IOException {
        DataBlock head = null;
        DataBlock prevBlock = null;
        int[] lengths = {recordsSize, truncatedRecordSize};
        for (int i = 0;  i < lengths.length;  i++) {
            int remaining = lengths[i];
            while (remaining != 0) {
                int len = Math.min(remaining, sm_blockSize);
                remaining -= len;
                DataBlock block = new DataBlock(len);
                if (head == null) {
                    head = block;
                } else {
                    prevBlock.m_next = block;
                }
                if (sm_logger.isLoggable(Level.FINEST)) {
                    String msg = (i == 0 ? "records" : "truncated record");
                    msg = StringUtil.concat("Reading ", msg, " block: "+ Integer.toString(len) + " bytes");
                    sm_logger.finest(msg);
                }
                // readFully throws EOFException if the stream ends before len bytes arrive.
                in.readFully(block.m_bytes, 0, len);
                prevBlock = block;
            }
        }
        return head;
    }
}

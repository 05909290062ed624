package sba.common.dao.query;

import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.io.AbstractDataOutput;
import sba.common.io.DataBlock;
import sba.common.logging.LoggerUtil;
import sba.common.resource.Environment;
import sba.common.resource.ResourceException;
import sba.common.util.StringUtil;

/** PageWriter is an implementation of the abstract
 * <code>io.AbstractDataOutput</code> class.
 * The serialized instances of the linked iterator are written to a chain of
 * blocks, which are handed out as pages through the <code>getNextPage</code>
 * method. A page always covers a fixed number of blocks. A record that does
 * not fit completely into a page is reported as truncated and continues
 * on the next page.
 * @see RecordPage
 * @see DataBlock
 * @see PageReader */

public final class PageWriter
	extends AbstractDataOutput{

	// <editor-fold defaultstate="collapsed" desc="PageWriter implementation">
	/** Creates a PageWriter instance to write <code>Object</code>'s
	 * from the given iterator <code>itr</code>. The page instances are
	 * retrieved through the <code>getNextPage</code> method, which should
	 * be repeatedly invoked until <code>RecordPage.isLastPage()</code>
	 * returns true.
	 * @param itr The iterator to get the data items from */
	public PageWriter(DataIterator itr){
		m_dataIterator = itr; }

	/** Provides the next page instance. The page instances
	 * are constructed progressively during the repeated invocation
	 * of this method, which should be repeatedly invoked until
	 * <code>RecordPage.isLastPage()</code> returns true.
	 * @return The next page instance
	 * @throws DaoException If an exception occured on the access of the
	 * linked iterator */

	public final RecordPage getNextPage()
		throws DaoException{
		// The first call, and the first call after the whole chain was handed out, starts a fresh
		// chain with one empty block.
		if (m_head == null) init();

		boolean truncatedRecord = false;
		boolean truncatedResult = false;
		boolean lastPage = false;
		int pageSize = 0;
		// write records until a page is filled or the iterator is exhausted
		m_recordStart = 0;
		// Each next() is expected to serialize one record through writeByte. Writing goes on while
		// no page has overflowed and there is room: the current block has space or the page's last
		// block is not reached yet. A record that runs past the page end makes m_pageCount nonzero
		// and stops the loop. A record longer than a page can raise it above 1.
		while ((m_pageCount == 0) && m_dataIterator.hasNext() &&
			((m_index < sm_blockSize) ||
			(m_blockCount < (sm_pageBlocksCount - 1)))) {
			// Byte offset of this record within the current page, e.g. block 3 at index 100 with
			// 1024-byte blocks gives 3172.
			m_recordStart = m_blockCount * sm_blockSize + m_index;
			m_dataIterator.next();
			m_recordCount++; }
		// A nonzero page count means the last record ran past the end of this page.
		if (m_pageCount == 0) truncatedRecord = false;
		else truncatedRecord = true;
		if ((! m_dataIterator.hasNext()) && (! truncatedRecord)) {
			// last page
			pageSize = m_index;
			lastPage = true; }
		else {
			if (truncatedRecord) {
				// truncated
				pageSize = sm_blockSize;
				lastPage = false; }
			else {
				pageSize = m_index;
				lastPage = false; }}
		// Records started on this page. The truncated one is carried over to the next page, so
		// pages that only continue a long record report 0.
		int entityCount = m_recordCount;
		// remove last record when it does not fit into the page
		entityCount -= truncatedRecord? 1: 0;
		DataBlock head = m_head;
		DataBlock block = null;
		int blockCount = 0;
		// Detach at most one page worth of blocks; the rest stays queued for the next call. The
		// loop runs at least once, since m_head is never null here.
		while ((blockCount < sm_pageBlocksCount) && (m_head != null)) {
			block = m_head;
			m_head = m_head.m_next;
			blockCount++; }
		block.m_next = null;
		// Full preceding blocks plus the used part of the last one, e.g. 3 blocks with 200 bytes
		// in the last: 2*1024+200 = 2248. A truncated page is always full.
		pageSize += ((blockCount - 1) * sm_blockSize);
		int truncatedRecordSize = 0;
		// Bytes of the truncated record on this page. This is the whole page when the record
		// started on an earlier page, because m_recordStart stays 0.
		if (truncatedRecord) truncatedRecordSize = sm_pageSize - m_recordStart;
		int pageRecordSize = pageSize - truncatedRecordSize;
		// With everything handed out, dropping the current block makes the next call reinitialize.
		// Otherwise the overflow blocks form the next page, so one pending page and the records
		// completed here are removed.
		if (m_head == null) m_block = null;
		else {
			m_pageCount--;
			m_recordCount -= entityCount; }
		return new RecordPage(
			lastPage, truncatedResult, head, entityCount, pageRecordSize,
			truncatedRecordSize); }
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="AbstractDataOutput implementation">

	/** Buffers the given value in the current block. A new block is
	 * appended when the current block is full, and the page count is
	 * increased when a page's limit of blocks is reached.
	 * @param value The value to buffer */

	public void writeByte(int value){
		// Blocks are appended only when a byte must be written, so a record ending exactly at a
		// page boundary leaves no empty trailing block.
		if (m_index >= sm_blockSize){
			// append a new block
			DataBlock block = m_block;
			m_block = new DataBlock(sm_blockSize);
			if (block == null) m_head = m_block;
			else block.m_next = m_block;
			m_index = 0;
			m_blockCount++;
			// m_blockCount is the index of the current block within its page. With 20 blocks per
			// page, the 21st block starts a new page and resets the index to 0.
			if (m_blockCount >= sm_pageBlocksCount){
				m_pageCount++;
				m_blockCount = 0; }}
		m_block.m_bytes[m_index++] = (byte)value; }

	/** Closes the writer. This method calls close on the linked
	 * data iterator
	 * @see sba.common.dao.DataIterator#close */

	public final void close(){
		m_dataIterator.close(); }
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Members">

	private DataIterator m_dataIterator;
	private DataBlock m_head;
		/* current and last block */
	private DataBlock m_block;
		// current page and block count
	private short m_pageCount, m_blockCount;
		// m_block data buffer index and record count
	private int m_index, m_recordCount;
		/* start position of the current record within the page */
	private int m_recordStart;
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Internal">

	private static final String PAGE_BLOCKS_COUNT_PROPERTY =
		"serialization.page.blocks.count";
	private static final int PAGE_BLOCKS_COUNT_DEFAULT = 20;
	private static final String BLOCK_SIZE_PROPERTY =
		"serialization.page.block.size";
	private static final int BLOCK_SIZE_DEFAULT = 1024;

	// initializer for page values
	private void init(){
		m_block = new DataBlock(sm_blockSize);
		m_head = m_block;
		m_pageCount = 0;
		m_blockCount = 0;
		m_index = 0;
		m_recordCount = 0;
	}

	private static final Logger sm_logger =
		LoggerUtil.getLogger(PageWriter.class);
	private static final int sm_pageBlocksCount;
	private static final int sm_blockSize;
	private static final int sm_pageSize;
	static{
		// initialize page block count and block size properties
		int pageBlocksCount = PAGE_BLOCKS_COUNT_DEFAULT;
		int blockSize = BLOCK_SIZE_DEFAULT;
		try{
			Environment env = Environment.getInstance();
			// get env. parameter
			pageBlocksCount =
				env.getInt(PAGE_BLOCKS_COUNT_PROPERTY, pageBlocksCount);
			String msg = StringUtil.concat(
				"Env. Property: ",
				PAGE_BLOCKS_COUNT_PROPERTY,
				"=", Integer.toString(pageBlocksCount));
			sm_logger.config(msg);
			blockSize = env.getInt(BLOCK_SIZE_PROPERTY, blockSize);
			msg = StringUtil.concat(
				"Env. Property: ", BLOCK_SIZE_PROPERTY, "=",
				Integer.toString(blockSize));
			sm_logger.config(msg); }
		catch(ResourceException exc){
			sm_logger.log(Level.SEVERE, null, exc); }
		finally{
			// Assigned in finally so the finals are always set. Values read before a failure are
			// kept, the others fall back to the defaults, e.g. 20*1024 = 20480 bytes per page.
			sm_pageBlocksCount = pageBlocksCount;
			sm_blockSize = blockSize;
			sm_pageSize = sm_pageBlocksCount * sm_blockSize; }}

	// </editor-fold>
}

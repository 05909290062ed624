/*
 * Decodes pages of query results from a chain of byte blocks. The reader is its own byte source:
 * readByte walks the blocks and fetches the next page from the superclass when the chain runs out,
 * and it is what SerialUtil and Field.read consume. getNextPage decodes the rows of the current
 * block into Object arrays. With one record type, a row holds just that type's field values. With
 * several, the row starts with a record index stored as element 0. Values are read through a union
 * field list, mapped by the record's indexes when present.
 */
package sba.common.dao.query;

import java.io.IOException;

import sba.common.dao.DaoException;
import sba.common.io.SerialUtil;
import sba.common.service.ejb.DataIteratorPage;
import sba.common.service.ejb.ElementsReader;

public final class PageReader extends ElementsReader {
    private Field[] m_unionFields;

    private PolymorphicRecord[] m_polymorphicRecords;

    /**
     * Fixed by the constructor when there is one record type; otherwise set anew for each row.
     */
    private PolymorphicRecord m_polymorphicRecord;

    private RecordPage m_page;

    /**
     * Position of the next byte in the current block.
     */
    private int m_index;

    public PageReader(Field[] unionFields,
            PolymorphicRecord[] polymorphicRecords) {
        m_unionFields = unionFields;
        m_polymorphicRecords = polymorphicRecords;

        // With a single type, the stream carries no per-row record index, so getElement never
        // changes this.
        if (m_polymorphicRecords.length == 1) {
            m_polymorphicRecord = m_polymorphicRecords[0];
        }
    }

    public final DataIteratorPage getNextPage() throws DaoException {
        if (m_page == null) {
            m_page = (RecordPage) super.getNextPage();
        }

        Object[] elements = null;

        for (int i = 0; (m_page.m_recordCount == 0)
                || (i < m_page.m_recordCount); i++) {
            Object element = getElement();

            if (elements == null) {
                elements = new Object[m_page.m_recordCount];
            }

            elements[i] = element;
        }

        // Rows must use up the current block exactly; the index then resets and the page moves to
        // the next block for the following call.
        m_page.setElements(elements);

        assert m_index == m_page.m_blocks.m_bytes.length;
        m_index = 0;
        m_page.m_blocks = m_page.m_blocks.m_next;
        return m_page;
    }

    /**
     * Moves to the next block when the current one is used up, and fetches a new page when there
     * are no blocks left. DaoException is carried as the cause of an IOException, because callers
     * read through an IOException-only interface; getElement unwraps it.
     */
    public final byte readByte() throws IOException {
        try {
            if (m_page.m_blocks == null) {
                m_page = (RecordPage) super.getNextPage();
                m_index = 0;
            } else if (m_index == m_page.m_blocks.m_bytes.length) {
                m_page.m_blocks = m_page.m_blocks.m_next;
                m_index = 0;

                if (m_page.m_blocks == null) {
                    m_page = (RecordPage) super.getNextPage();
                }
            }
        } catch (DaoException exc) {
            throw (IOException) new IOException().initCause(exc);
        }

        return m_page.m_blocks.m_bytes[m_index++];
    }

    private Object[] getElement() throws DaoException {
        try {
            byte offset = 0;
            Object[] values;

            if (m_polymorphicRecords.length == 1) {
                values = new Object[m_polymorphicRecord.m_fieldCount];
            } else {
                offset = 1;
                // With several record types, each row starts with the index of its type in
                // m_polymorphicRecords.
                short recordIndex = (short) SerialUtil
                        .readSmallUnsignedInt(this);
                m_polymorphicRecord = m_polymorphicRecords[recordIndex];
                values = new Object[m_polymorphicRecord.m_fieldCount + 1];

                // The type index goes in slot 0 as a Short, so field values move up by the offset
                // of 1.
                values[0] = new Short(recordIndex);
            }

            int fieldCount = m_polymorphicRecord.m_fieldCount;

            // Null indexes means the record uses the first fieldCount union fields in order;
            // otherwise, for example, indexes {0, 3} read union fields 0 and 3.
            if (m_polymorphicRecord.m_indexes == null) {
                for (int i = 0; i < fieldCount; i++) {
                    values[offset + i] = m_unionFields[i].read(this);
                }
            } else {
                for (int i = 0; i < fieldCount; i++) {
                    int fieldIndex = m_polymorphicRecord.m_indexes[i];
                    values[offset + i] = m_unionFields[fieldIndex].read(this);
                }
            }

            return values;
        } catch (IOException exc) {
            // Restores a DaoException that readByte wrapped, so callers see the original error.
            Throwable cause = exc.getCause();

            if (cause instanceof DaoException) {
                throw (DaoException) cause;
            }

            throw new DaoException(exc);
        }
    }
}

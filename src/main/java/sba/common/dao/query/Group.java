/*
 * Builds and serializes a tree of groups, each with an id, a description, optional child groups
 * and records keyed by record id. The public writeExternal and readExternal wrap the stream in a
 * shared-object writer or reader. They then recurse through private overloads, so one index table
 * spans the whole tree and a record met under several groups is written once and later referenced
 * by index. Reading must mirror the write order: id, description, child group count and groups,
 * record count and records. getRecord searches the tree depth first, and list prints it as a
 * tab-indented outline.
 */
package sba.common.dao.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

public final class Group implements Externalizable {
    static final long serialVersionUID = 2L;

    private String m_id;

    private Message m_description;

    /**
     * Child groups; readExternal leaves this null when the stream count is zero.
     */
    private Group[] m_groups;

    /**
     * Records keyed by record id; after readExternal this is a LinkedHashMap in stream order, or
     * null when the count is zero.
     */
    private Map m_records;

    public Group() {
    }

    public String getId() {
        return m_id;
    }

    public Message getDescription() {
        return m_description;
    }

    public Group[] getGroups() {
        return m_groups;
    }

    public Map getRecords() {
        return m_records;
    }

    /**
     * Checks this group's own records first, then each child in array order, recursively, and
     * returns the first match; if two children hold the same id, the earlier child wins, and null
     * means no group in the subtree has it.
     */
    public Record getRecord(String recordId) {
        Record record = m_records == null ? null : (Record) m_records.get(recordId);

        if (record != null) {
            return record;
        }

        if (m_groups != null) {
            for (int i = 0; i < m_groups.length; i++) {
                record = m_groups[i].getRecord(recordId);

                if (record != null) {
                    return record;
                }
            }
        }

        return null;
    }

    public void list(PrintStream out) {
        list(out, 0);
    }

    public String toString() {
        // Needs a non-null description, which readExternal always creates.
        return StringUtil.concat(m_id, ":", m_description.toString());
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Shared objects are written by index so repeated instances are
        // serialized only once.
        GroupSharedObjectOutput sharedOut = new GroupSharedObjectOutput(out);
        // Nested groups call the private overload with this same sharedOut, so indexes stay
        // consistent across the whole tree.
        writeExternal(sharedOut);
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        GroupSharedObjectInput sharedIn = new GroupSharedObjectInput(in);
        readExternal(sharedIn);
    }

    /**
     * Stores the array and map as given, without copying them.
     */
    Group(String id, Message description, Group[] groups, Map records) {
        m_id = id;
        m_description = description;
        m_groups = groups;
        m_records = records;
    }

    void setGroups(Group[] groups) {
        m_groups = groups;
    }

    private void writeExternal(GroupSharedObjectOutput sharedOut)
            throws IOException {
        ObjectOutput out = sharedOut.getObjectOutput();

        SerialUtil.writeString(out, m_id);

        sba.common.util.Friends.Message_writeExternal(m_description, sharedOut);

        // A null array and an empty one both write a count of 0, and reading 0 leaves the field
        // null, so an empty array comes back as null.
        if (m_groups == null) {
            SerialUtil.writeSmallUnsignedInt(out, 0);
        } else {
            SerialUtil.writeSmallUnsignedInt(out, m_groups.length);

            for (int i = 0; i < m_groups.length; i++) {
                Group group = m_groups[i];
                group.writeExternal(sharedOut);
            }
        }

        if (m_records == null) {
            SerialUtil.writeSmallUnsignedInt(out, 0);
        } else {
            int len = m_records.size();
            SerialUtil.writeSmallUnsignedInt(out, len);

            // Only the record values are written; keys are rebuilt from record.getId() on read, so
            // a map whose keys differ from the ids will not round-trip as is.
            for (Iterator iterator = m_records.values().iterator(); iterator
                    .hasNext();) {
                Record record = (Record) iterator.next();
                sharedOut.writeRecord(record);
            }
        }
    }

    private void readExternal(GroupSharedObjectInput sharedIn)
            throws IOException, ClassNotFoundException {
        ObjectInput in = sharedIn.getObjectInput();

        m_id = SerialUtil.readString(in);

        m_description = new Message();
        sba.common.util.Friends.Message_readExternal(m_description, sharedIn);

        int len = SerialUtil.readSmallUnsignedInt(in);

        if (len != 0) {
            m_groups = new Group[len];

            for (int i = 0; i < len; i++) {
                // Each child reads through the same sharedIn, so indexes of records first seen in
                // earlier groups still resolve.
                Group group = new Group();
                group.readExternal(sharedIn);
                m_groups[i] = group;
            }
        }

        len = SerialUtil.readSmallUnsignedInt(in);

        if (len != 0) {
            // Sized to the count and keeping stream order; a duplicate id would overwrite the
            // earlier entry and leave fewer entries than the count.
            m_records = new LinkedHashMap(len);

            for (int i = 0; i < len; i++) {
                Record record = sharedIn.readRecord();
                m_records.put(record.getId(), record);
            }
        }
    }

    /**
     * Prints the description in brackets after indentLevel tabs, then the children and the record
     * descriptions one level deeper; for example, the root is at 0 tabs, a child at 1 tab and that
     * child's records at 2 tabs.
     */
    private void list(PrintStream out, int indentLevel) {
        int i;

        for (i = 0; i < indentLevel; i++) {
            out.print('\t');
        }

        out.print("[ ");
        out.print(m_description);
        out.println(" ]");

        indentLevel++;

        if (m_groups != null) {
            for (i = 0; i < m_groups.length; i++) {
                m_groups[i].list(out, indentLevel);
            }
        }

        if (m_records != null) {
            for (Iterator iterator = m_records.values().iterator(); iterator
                    .hasNext();) {
                Record record = (Record) iterator.next();

                for (i = 0; i < indentLevel; i++) {
                    out.print('\t');
                }

                out.println(record.getDescription());
            }
        }
    }
}

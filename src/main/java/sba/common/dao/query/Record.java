package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * 
 * Record contains a group of RecordFields.  In a relational scheme, this could be the columns of a table or view.  
 * Record instances can form a graph through a supertype and subtype relationship.
 *
 */
public class Record {
    
    /**
     * Returns unique identifier.
     */
    public final String getId() {return m_id;}
    private final String m_id;
    
    /**
     * Returns the Message associated with this Record.
     */
    public final Message getDescription() {return m_description;}
    private final Message m_description;

    /**
     * Returns Map of RecordFields keyed by Field id.
     */
    final public Map getRecordFields() {return m_recordFields;}
    private Map m_recordFields;

    /**
     * Returns Field that corresponds to the Field id key.
     */
    final public Field getField(String fieldId) {
        RecordField recordField = (RecordField) getRecordFields().get(fieldId);
        return(recordField == null ? null : recordField.getField());
    }

    /**
     * Getter for supertype field.
     * supertype relationship adds inheritance in relational sense.  supertype is a Record whose fields apply to this subtype.
     */
    public final Record getSupertype() {return m_supertype;}
    private Record m_supertype;

    /**
     * Getter for subtypes field.
     * subtypes relationship adds inheritance in the relational sense.  subtypes is an array of Records that inherit from this supertype.
     */
    public final Record[] getSubtypes() {return m_subtypes;} 
    private Record[] m_subtypes;

    /**
     * Getter for abstract field.
     * true indicates this record is not useable directly.
     */
    final public boolean isAbstract() {return m_abstract;}
    private final boolean m_abstract;

    /**
     * Map of this Record and subtype Records keyed by Records m_id.
     */
    final public Map getAllSubtypes() {
        // With no subtypes this returns null, not an empty map. Otherwise the map also holds this
        // record under its own id.
        if (m_subtypes == null) return null;
        Map records = new HashMap();
        // This record is put first, so a subtype with the same id would replace it.
        records.put(m_id, this);
        addSubtypes(records);
        return records;
    }

    /**
     * Map of RecordFields of all subtypes, recursively, keyed by Field id.
     */
    final public Map getAllSubtypesRecordFields() {
        // Returns null when there are no subtypes. This record's own fields are not included, only
        // those of subtypes at every depth.
        if (m_subtypes == null) return null;
        Map recordFields = null;
        if (m_subtypesRecordFields != null) recordFields = (Map) m_subtypesRecordFields.get();
        // The map is rebuilt whenever the soft reference is absent or the collector has cleared
        // it.
        if (recordFields == null) {
            recordFields = new HashMap();
            addSubtypesRecordFields(recordFields);
        }
        return recordFields;
    }
    /**
     * A soft reference lets the garbage collector drop the cached map under memory pressure.
     */
    private SoftReference m_subtypesRecordFields;
        
    /**
     * Tabular representation of Record.
     */
    public String toString() {
        String[] subtypeIds = null;
        if (m_subtypes != null) {
            subtypeIds = new String[m_subtypes.length];
            for (int i = 0;  i < subtypeIds.length;  i++) {
                subtypeIds[i] = m_subtypes[i].m_id;
            }
        }
        Object[] attrValPairs = {
            "id", m_id,
            "description", m_description,
            "abstract", Boolean.valueOf(m_abstract),
            "record-fields", (m_recordFields == null? null : m_recordFields.keySet()),
            "supertype", (m_supertype == null ? null : m_supertype.getId()),
            "subtypes", subtypeIds};
        return StringUtil.toString(Record.class, attrValPairs);
    }
        
    /**
     * The fields map and subtypes array are stored as given. readExternal passes a LinkedHashMap
     * in stream order.
     */
    protected Record(String id, Message description, boolean abstrct, Map fields, Record supertype, Record[] subtypes) {
        m_id = id;
        m_description = description;
        m_abstract = abstrct;
        m_recordFields = fields;
        m_supertype = supertype;
        m_subtypes = subtypes;
    }

    /**
     * m_subtypes is not final, so the subtype array can be attached after construction, once the
     * records that refer to each other exist.
     */
    final void setSubtypes(Record[] subtypes) {
        m_subtypes = subtypes;
    }

    /**
     * The write order must match readExternal exactly: id, description, abstract flag, field count
     * and fields, supertype flag and record, then subtype count and records. m_recordFields must
     * be non-null.
     */
    final void writeExternal(GroupSharedObjectOutput sharedOut) throws IOException {
        ObjectOutput out = sharedOut.getObjectOutput();
        SerialUtil.writeString(out, m_id);
        sba.common.util.Friends.Message_writeExternal(m_description, sharedOut);
        out.writeBoolean(m_abstract);
        int len = m_recordFields.size();
        SerialUtil.writeSmallUnsignedInt(out, len);
        for (Iterator iterator = m_recordFields.values().iterator();  iterator.hasNext();  ) {
            RecordField recordField = (RecordField) iterator.next();
            recordField.writeExternal(sharedOut);
        }
        if (m_supertype == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            sharedOut.writeRecord(m_supertype);
        }
        if (m_subtypes == null) {
            // A null array is written as count 0, and readExternal turns 0 back into null, so an
            // empty array also reads back as null.
            SerialUtil.writeSmallUnsignedInt(out, 0);
        } else {
            SerialUtil.writeSmallUnsignedInt(out, m_subtypes.length);
            for (int i = 0;  i < m_subtypes.length;  i++) {
                sharedOut.writeRecord(m_subtypes[i]);
            }
        }
    }

    static final Record readExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
        ObjectInput in = sharedIn.getObjectInput();
        String id = SerialUtil.readString(in);
        Message description = new Message();
        sba.common.util.Friends.Message_readExternal(description, sharedIn);
        boolean abstrct = in.readBoolean();
        int len = SerialUtil.readSmallUnsignedInt(in);
        // LinkedHashMap keeps the fields in stream order. If a field id repeats, the later
        // RecordField replaces the earlier one.
        Map fields = new LinkedHashMap(len);
        for (int i = 0;  i < len;  i++) {
            RecordField recordField = RecordField.readExternal(sharedIn);
            fields.put(recordField.getField().getId(), recordField);
        }
        Record supertype = null;
        if (in.readBoolean()) {
            supertype = sharedIn.readRecord();
        }
        len = SerialUtil.readSmallUnsignedInt(in);
        Record[] subtypes = null;
        if (len != 0) {
            subtypes = new Record[len];
            for (int i = 0;  i < len;  i++) {
                subtypes[i] = sharedIn.readRecord();
            }
        }
        Record record = new Record(id, description, abstrct, fields, supertype, subtypes);
        // A supertype and its subtypes are read one inside the other, and the one still being read
        // comes back null: a subtype read here takes this record as its supertype, and this record
        // takes the place left null among its supertype's subtypes.
        for (int i = 0;  subtypes != null && i < subtypes.length;  i++) {
            if (subtypes[i] != null && subtypes[i].m_supertype == null) subtypes[i].m_supertype = record;
        }
        for (int i = 0;  supertype != null && supertype.m_subtypes != null && i < supertype.m_subtypes.length;  i++) {
            if (supertype.m_subtypes[i] == null) {
                supertype.m_subtypes[i] = record;
                break;
            }
        }
        return record;
    }

    private void addSubtypes(Map records) {
        for (int i = 0, len = m_subtypes.length;  i < len;  i++) {
            Record subtype = m_subtypes[i];
            records.put(subtype.m_id, subtype);
            // Descends through every level. A record reached by two paths is stored once, under
            // its id.
            if (subtype.m_subtypes != null) subtype.addSubtypes(records);
        }
    }

    private void addSubtypesRecordFields(Map recordFields) {
        for (int i = 0, len = m_subtypes.length;  i < len;  i++) {
            Record subtype = m_subtypes[i];
            for (Iterator iterator = subtype.getRecordFields().values().iterator();  iterator.hasNext();  ) {
                RecordField recordField = (RecordField) iterator.next();
                // Keyed by field id, so when several subtypes define the same id, the one met last
                // in depth-first order wins.
                recordFields.put(recordField.getField().getId(), recordField);
            }
            if (subtype.m_subtypes != null) subtype.addSubtypesRecordFields(recordFields);
        }
    }
}

/*
 * A query definition made of a record, result fields, a condition, a sort order and a polymorphic
 * flag, which can be externalized. The record, fields and condition are held as Object because
 * they change form: after readExternal the record is a String id, the fields are String ids, and
 * the condition is whatever CompositeCondition.readPartial returned. getRecordId and getFieldIds
 * accept either form. initPostDeserialization then turns the pending condition into a Condition.
 * getRecord and getFields cast to the resolved types, so after readExternal they only succeed once
 * setRecord or setFields has replaced the id forms.
 */
package sba.common.dao.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

public final class Query
	implements Externalizable{
	// <editor-fold defaultstate="collapsed" desc="Contructors">

	public Query(){}

	public Query(
		Record record, Field[] fields, Condition condition, FieldOrder[] order,
		boolean polymorphic){
		setRecord(record);
		m_fieldObjs = fields;
		m_condition = condition;
		m_order = order;
		m_polymorphic = polymorphic; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Query implementation">

	public void setRecord(Record record){
		m_recordObj = record; }

	public Record getRecord(){
		return (Record)m_recordObj; }

	public void setFields(Field[] fields){
		m_fieldObjs = fields; }

	public Field[] getFields(){
		return (Field[])m_fieldObjs; }

	public void setCondition(Condition condition){
		m_condition = condition; }

	public Condition getCondition(){
		return (Condition)m_condition; }

	public void setOrder(FieldOrder[] order){
		m_order = order; }

	public FieldOrder[] getOrder(){
		return m_order; }

	public void setPolymorphic(boolean polymorphic){
		m_polymorphic = polymorphic; }

	public boolean isPolymorphic(){
		return m_polymorphic; }

	public String validate(){
		String msg = null;
		if (m_recordObj == null)
			msg = "Record is null";
		else{
			// The condition is checked first, and order entries are checked only if it passed; the
			// first non-null message is returned, and null means valid.
			if (m_condition != null) msg = ((Condition)m_condition).validate();
			if ((msg == null) && (m_order != null) && (m_order.length != 0))
				for (int i = 0; i < m_order.length; i++){
					FieldOrder order = m_order[i];
					msg = order.validate();
					if (msg != null) return msg; }}
		return msg; }

	public String toString(){
		Object[] attrValPairs =
			new Object[]{
				"record", getRecordId(), "result-fields", getFieldIds(),
				"condition", m_condition, "order", m_order,
				"polymorphic", m_polymorphic };
		return StringUtil.toString(Query.class, attrValPairs); }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Externalizable implementation">

	public void initPostDeserialization(Record record){
		if ((m_condition != null) && (! (m_condition instanceof Condition))){
			Map recordFields = null;
			// A polymorphic query on a record with subtypes resolves its condition against the
			// fields of all subtypes, so the condition may name subtype fields; otherwise only the
			// record's own fields are used.
			if ((record.getSubtypes() == null) || (! m_polymorphic))
				recordFields = record.getRecordFields();
			else recordFields = record.getAllSubtypesRecordFields();
			m_condition =
				CompositeCondition.readPending(recordFields, m_condition); }}

	public void writeExternal(ObjectOutput out)
		throws IOException{
		// Validation runs before anything is written, so an invalid query, such as one with a null
		// record, throws IllegalArgumentException and leaves the stream untouched.
		String msg = validate();
		if (msg != null) throw new IllegalArgumentException(msg);
		// record
		SerialUtil.writeString(out, getRecordId());
		out.writeBoolean(m_polymorphic);
		// fields
		if (m_fieldObjs == null) SerialUtil.writeSmallUnsignedInt(out, 0);
		else{
			SerialUtil.writeSmallUnsignedInt(out, m_fieldObjs.length);
			// Either form writes the same thing, the field ids, so a query read back and written
			// again produces the same field section.
			if (m_fieldObjs instanceof Field[]){
				Field[] fields = (Field[])m_fieldObjs;
				for (int i = 0; i < fields.length; i++)
					SerialUtil.writeString(out, fields[i].getId()); }
			else{
				String fieldIds[] = (String[])m_fieldObjs;
				for (int i = 0; i < fieldIds.length; i++)
					SerialUtil.writeString(out, fieldIds[i]); }}
		// condition
		if (m_condition == null) out.writeBoolean(false);
		else{
			// The presence flag comes before the condition data and is read back by readExternal
			// in the same position.
			out.writeBoolean(true);
			CompositeCondition.write(out, (Condition)m_condition); }
		// order by
		if (m_order == null) SerialUtil.writeSmallUnsignedInt(out, 0);
		else{
			SerialUtil.writeSmallUnsignedInt(out, m_order.length);
			for (int i = 0; i < m_order.length; i++) m_order[i].writeExternal(out); }}

	public void readExternal(ObjectInput in)
		throws IOException{
		// record
		m_recordObj = SerialUtil.readString(in);
		m_polymorphic = in.readBoolean();
		// fields
		int len = SerialUtil.readSmallUnsignedInt(in);
		// A zero count leaves m_fieldObjs unchanged, which is null for an instance created by the
		// no-argument constructor.
		if (len != 0){
			m_fieldObjs = new String[len];
			for (int i = 0; i < len; i++)
				((String[])m_fieldObjs)[i] = SerialUtil.readString(in); }
		// condition
		boolean hasCondition = in.readBoolean();
		// The condition stays in its partial form until initPostDeserialization resolves it
		// against record fields.
		if (hasCondition) m_condition = CompositeCondition.readPartial(in);
		// order
		len = SerialUtil.readSmallUnsignedInt(in);
		if (len != 0){
			m_order = new FieldOrder[len];
			for (int i = 0; i < len; i++){
				FieldOrder order = new FieldOrder();
				order.readExternal(in);
				m_order[i] = order; }}}

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Package members">

	String getRecordId(){
		return
			(m_recordObj instanceof Record) ?
			((Record)m_recordObj).getId(): (String)m_recordObj; }

	/**
	 * Field instances are converted into a new array, while String ids are returned as the stored
	 * array itself.
	 */
	String[] getFieldIds(){
		if (m_fieldObjs == null) return null;
		if (m_fieldObjs instanceof String[])
			return (String[])m_fieldObjs;
		Field[] fields = (Field[])m_fieldObjs;
		String[] fieldIds = new String[fields.length];
		for (int i = 0; i < fieldIds.length; i++)
			fieldIds[i] = fields[i].getId();
		return fieldIds; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Members">

	private Object m_recordObj;
	private boolean m_polymorphic;
	/** Field instances, or String id's after deserialization */
	private Object[] m_fieldObjs;
	private Object m_condition;
	private FieldOrder[] m_order;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Internal">

	static final long serialVersionUID = 2L;

	// </editor-fold>
}

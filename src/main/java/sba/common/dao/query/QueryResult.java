/*
 * A cursor over rows supplied by a DataIterator, each row an Object[]. next() spreads a row into
 * m_unionValues, which is indexed by the union field list. With exactly one PolymorphicRecord,
 * that type is fixed in init and rows hold only values. With more than one, the first value of
 * each row is a Short naming the row's record type. Accessors without "Union" see only the current
 * type's fields through its index map, while Union accessors see every union position. After
 * readExternal, initPostDeserialization must run to resolve ids into Fields and Records and build
 * the value buffers.
 */
package sba.common.dao.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.NoSuchElementException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.DataIteratorContainer;
import sba.common.dao.TruncatedDataIteratorException;
import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/** This class represents the recordset resulting from a query.
 * The implementation is based on a union-set of the fields of all
 * record types of a polymorphic result. A non-polymorphic result has
 * a single record type. */

public final class QueryResult
	implements DataIteratorContainer, Externalizable{
	// <editor-fold defaultstate="collapsed" desc="QueryResult implementation">

	public QueryResult(){}

	public boolean hasNext()
		throws DaoException{
		return m_dataIterator.hasNext(); }

	/** Reads the next record from the resultset. For polymorphic results
	 * the record type is taken from the row.
	 * @throws NoSuchElementException In case there are no more records
	 * @throws DaoException
	 * @see #getRecord */

	public void next()
		throws NoSuchElementException, DaoException,
		TruncatedDataIteratorException{
		int fieldCount = 0;
		int offset = 0;
		Object[] values = (Object[])m_dataIterator.next();
		if (m_polymorphicRecords.length != 1){
			// the first value is the index of the row's record type
			short recordIndex = ((Short)values[0]).shortValue();
			m_polymorphicRecord = m_polymorphicRecords[recordIndex];
			offset = 1;
			int fieldUnionCount = m_unionFields.length;
			// When the type has fewer fields than the union, stale values are blanked. Without an
			// index map, the fields fill the first m_fieldCount slots, so only the tail is nulled.
			// With a map, every slot is nulled. Example: a union of 5 fields and a type of 3
			// fields without a map nulls slots 3 and 4; with the map {0,2,4}, all 5 are nulled and
			// then 0, 2 and 4 are refilled.
			if (fieldUnionCount != m_polymorphicRecord.m_fieldCount){
				int i = 0;
				if (m_polymorphicRecord.m_indexes == null)
					i = m_polymorphicRecord.m_fieldCount;
				System.arraycopy(
					m_nullValues, 0, m_unionValues, i, fieldUnionCount - i); }}
		fieldCount = m_polymorphicRecord.m_fieldCount;
		// The offset skips the leading type index in polymorphic rows.
		if (m_polymorphicRecord.m_indexes == null)
			for (int i = 0; i < fieldCount; i++)
				m_unionValues[i] = values[offset + i];
		else for (int i = 0; i < fieldCount; i++){
			int fieldIndex = m_polymorphicRecord.m_indexes[i];
			m_unionValues[fieldIndex] = values[offset + i]; }}

	public int availableNext(){
		return m_dataIterator.availableNext(); }

	public void close(){
		m_dataIterator.close(); }

	public boolean isPolymorphic(){
		return m_polymorphicRecords.length != 1; }

	public Record getRecord(){
		return m_polymorphicRecord.m_record; }

	public short getFieldCount(){
		return m_polymorphicRecord.m_fieldCount; }

	/**
	 * The index is a position within the current record type and is translated to its union
	 * position when the type has an index map.
	 */
	public Field getField(short index){
		if (m_polymorphicRecord.m_indexes != null)
			index = m_polymorphicRecord.m_indexes[index];
		return m_unionFields[index]; }

	public Object getValue(short index){
		if (m_polymorphicRecord.m_indexes != null)
			index = m_polymorphicRecord.m_indexes[index];
		return m_unionValues[index]; }

	/**
	 * Only the current type's fields are searched, so a field that exists only on another subtype
	 * throws "Bad Field".
	 */
	public Object getValue(String fieldId){
		int fieldCount = m_polymorphicRecord.m_fieldCount;
		if (m_polymorphicRecord.m_indexes == null){
			for (int i = 0; i < fieldCount; i++)
				if (m_unionFields[i].getId().equals(fieldId)) return m_unionValues[i]; }
		else for (int i = 0; i < fieldCount; i++){
			int fieldIndex = m_polymorphicRecord.m_indexes[i];
			if (m_unionFields[fieldIndex].getId().equals(fieldId))
				return m_unionValues[fieldIndex]; }
		throw new IllegalArgumentException("Bad Field"); }

	public Object getValue(Field field){
		return getValue(field.getId()); }

	public short getFieldUnionCount(){
		return (short)m_unionFields.length; }

	public Field getUnionField(short index){
		return m_unionFields[index]; }

	public Object getUnionValue(short index){
		return m_unionValues[index]; }

	public Object getUnionValue(String fieldId){
		int fieldCount = m_unionFields.length;
		for (int i = 0; i < fieldCount; i++)
			if (m_unionFields[i].getId().equals(fieldId)) return m_unionValues[i];
		throw new IllegalArgumentException("Bad Field"); }

	public Object getUnionValue(Field field){
		return getUnionValue(field.getId()); }

	/**
	 * Even slots hold field ids and odd slots hold formatted values; for two fields the array is
	 * [id0, val0, id1, val1].
	 */
	public String toStringRecord(){
		int fieldCount = m_polymorphicRecord.m_fieldCount;
		Object[] attrValPairs = new Object[2 * fieldCount];
		for (short i = 0, j = 0; i < attrValPairs.length; i+= 2, j++)
			attrValPairs[i] = getField(j).getId();
		for (short i = 1, j = 0; i < attrValPairs.length; i+= 2, j++)
			attrValPairs[i] = getField(j).toString(getValue(j));
		return StringUtil.toString(null, attrValPairs); }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="DataIteratorContainer implementation">

	public DataIterator[] getDataIterators(){
		return new DataIterator[]{ m_dataIterator }; }

	public void setDataIterators(DataIterator[] dataIterators){
		// Only the first iterator of the array is used.
		m_dataIterator = dataIterators[0]; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Externalizable implementation">

	public void writeExternal(ObjectOutput out)
		throws IOException{
		// fields
		SerialUtil.writeSmallUnsignedInt(out, m_unionFields.length);
		for (int i = 0; i < m_unionFields.length; i++)
			SerialUtil.writeString(out, m_unionFields[i].getId());
		// value types
		SerialUtil.writeSmallUnsignedInt(out, m_polymorphicRecords.length);
		for (int i= 0; i < m_polymorphicRecords.length; i++)
			m_polymorphicRecords[i].writeExternal(out);
		// The iterator is written last as a whole object, matching the order readExternal reads it
		// in.
		out.writeObject(m_dataIterator); }

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException{
		// An instance whose fields are already resolved, whether built by the package constructor
		// or already initialized, refuses to be read into.
		if (m_unionFields != null) throw new IllegalStateException();
		// fields
		int len = SerialUtil.readSmallUnsignedInt(in);
		m_unionFieldIds = new String[len];
		for (int i = 0; i < len; i++)
			m_unionFieldIds[i] = SerialUtil.readString(in);
		// value types
		len = SerialUtil.readSmallUnsignedInt(in);
		m_polymorphicRecords = new PolymorphicRecord[len];
		for (int i = 0; i < m_polymorphicRecords.length; i++){
			PolymorphicRecord polymorphicRecord = new PolymorphicRecord();
			polymorphicRecord.readExternal(in);
			m_polymorphicRecords[i] = polymorphicRecord; }
		m_dataIterator = (DataIterator)in.readObject(); }

	public void initPostDeserialization(Record record){
		// Resolved union fields mark the instance as initialized, so a repeated call does nothing.
		if (m_unionFields != null) return;
		// get record fields and entities
		Map recordFields;
		if (m_polymorphicRecords.length == 1){
			// non polymorphic
			recordFields = record.getRecordFields();
			m_polymorphicRecords[0].setRecord(record); }
		else{
			recordFields = record.getAllSubtypesRecordFields();
			Map records = record.getAllSubtypes();
			for (int i = 0; i < m_polymorphicRecords.length; i++){
				// resolve the subtype record by its id
				PolymorphicRecord polymorphicRecord = m_polymorphicRecords[i];
				// Each record type is looked up among all subtypes by its stored id; an unknown id
				// throws IllegalArgumentException.
				record = (Record)records.get(polymorphicRecord.m_recordId);
				if (record == null) throw new IllegalArgumentException();
				polymorphicRecord.setRecord(record); }}
		// resolve the union fields from their ids
		m_unionFields = new Field[m_unionFieldIds.length];
		for (int i = 0; i < m_unionFields.length; i++){
			RecordField recordField =
				(RecordField)recordFields.get(m_unionFieldIds[i]);
			// Every union field id must name a field of the record, or of its subtypes when
			// polymorphic.
			if (recordField == null) throw new IllegalArgumentException();
			m_unionFields[i] = recordField.getField(); }
		m_unionFieldIds = null;
		// The page reader gets the resolved union fields and record types, so it must be created
		// after they are resolved.
		if (m_dataIterator instanceof PageReaderCapable){
			PageReader pageReader =
				new PageReader(m_unionFields, m_polymorphicRecords);
			((PageReaderCapable)m_dataIterator).setPageReader(pageReader); }
		// init needs m_unionFields to size its buffers, so it runs last.
		init(); }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Package methods">

	QueryResult(
		Field[] fields, PolymorphicRecord[] polymorphicRecords,
		DataIterator itr){
		m_unionFields = fields;
		m_polymorphicRecords = polymorphicRecords;
		m_dataIterator = itr;
		init(); }

	Field[] getUnionFields(){
		return m_unionFields; }

	Object[] getUnionValues(){
		return m_unionValues; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Members">

	private DataIterator m_dataIterator;
	/** Record types of the result */
	private PolymorphicRecord[] m_polymorphicRecords;
	/**
	 * Holds the field ids only between readExternal and initPostDeserialization.
	 */
	private String[] m_unionFieldIds;
	private transient Field[] m_unionFields;
	private transient PolymorphicRecord m_polymorphicRecord;
	/** The current record value */
	private transient Object[] m_unionValues;
	/** Null record, to initialize m_unionValues on record changes,
	 * for polymorphic queries. */
	private transient Object[] m_nullValues;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Internal">

	static final long serialVersionUID = 3L;

	private void init(){
		// build initial value object and null record
		m_unionValues = new Object[m_unionFields.length];
		Object[] nullValues = null;
		// Only a single-type result fixes the current record here; a polymorphic result sets it
		// first in next(), and only that case gets the null array that next() copies from when
		// blanking.
		if (m_polymorphicRecords.length == 1){
			m_polymorphicRecord = m_polymorphicRecords[0]; }
		else nullValues = new Object[m_unionFields.length];
		m_nullValues = nullValues; }

	// </editor-fold>
}

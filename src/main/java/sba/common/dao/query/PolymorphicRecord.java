/*
 * Describes one record type of a query result: its record, how many fields a row of that type
 * carries, and an optional map from those field positions to positions in the result's union field
 * list. writeExternal writes the record id, the field count and the index list, but readExternal
 * only restores the id into m_recordId. setRecord must then attach the Record with that id, which
 * clears m_recordId. The record index is not written at all.
 */
package sba.common.dao.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import sba.common.io.SerialUtil;

public final class PolymorphicRecord
	implements Externalizable{
	// <editor-fold defaultstate="collapsed" desc="PolymorphicRecord implementation">

	public PolymorphicRecord(){}

	public PolymorphicRecord(
		short recordIndex, Record record, short fieldCount, short[] indexes){
		m_recordIndex = new Short(recordIndex);
		m_record = record;
		m_fieldCount = fieldCount;
		m_indexes = indexes; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Externalizable implementation">

	public void writeExternal(ObjectOutput out)
		throws IOException{
		// record
		SerialUtil.writeString(out, m_record.getId());
		// field count
		SerialUtil.writeSmallUnsignedInt(out, m_fieldCount);
		// A null index list is written as length zero, and readExternal leaves m_indexes null on
		// length zero, so an empty array also reads back as null.
		if (m_indexes == null) SerialUtil.writeSmallUnsignedInt(out, 0);
		else{
			SerialUtil.writeSmallUnsignedInt(out, m_indexes.length);
			for (int i = 0; i < m_indexes.length; i++)
				SerialUtil.writeSmallUnsignedInt(out, m_indexes[i]); }}

	public void readExternal(ObjectInput in)
		throws IOException{
		// record
		m_recordId = SerialUtil.readString(in);
		m_fieldCount = (short)SerialUtil.readSmallUnsignedInt(in);
		int indexesLen = SerialUtil.readSmallUnsignedInt(in);
		if (indexesLen != 0){
			m_indexes = new short[indexesLen];
			for (int i = 0; i < indexesLen; i++)
				m_indexes[i] =
					(short)SerialUtil.readSmallUnsignedInt(in); }}

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Package members">

	void setRecord(Record record){
		// Valid only after readExternal has stored an id; a record whose id differs is rejected
		// with its id as the message.
		if (m_recordId == null) throw new IllegalStateException();
		if (! m_recordId.equals(record.getId()))
			throw new IllegalArgumentException(record.getId());
		m_record = record;
		m_recordId = null; }

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Members">

	public transient Record m_record;
	public short m_fieldCount;
	public short[] m_indexes;
	public String m_recordId;
	public transient Short m_recordIndex;

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Internal">

	static final long serialVersionUID = 2L;

	// </editor-fold>
}

/*
 * Exposes package-private constructors and methods of this package's classes as public static
 * methods, so code in sub-packages can reach them. Each method forwards its arguments unchanged to
 * a single constructor or method and returns that result. There is no state and no required call
 * order.
 */
package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import sba.common.dao.DataIterator;
import sba.common.util.Message;

/**
 * Framework-only class to privilege package-internal classes within sub-packages
 * to items maintained or used by classes in this package.  Developers must not
 * use this class directly.
 */
public final class Friends {

   public static final EnumValue EnumValue_new(String id, Message description) {
      // The EnumValue constructor is package-private, so this is the only way for outside code to
      // create instances; equality is by id alone.
      return new EnumValue(id, description);
   }

   public static final EnumType EnumType_getInstance(EnumValue[] values) {
      return EnumType.getInstance(values);
   }

   public static final EnumType EnumType_getInstance(String enumClassName) throws EnumClassException {
      return EnumType.getInstance(enumClassName);
   }

   public static final Object Field_map(Field field, ResultSet rs, int column) throws SQLException {
      // The Field subtype decides the mapping; an enum field, for example, looks up its EnumValue
      // from the column's string.
      return field.map(rs, column);
   }

   public static final void Field_write(Field field, DataOutput dataOutput, ResultSet rs, int column) throws SQLException, IOException {
      // Enum fields write zero for a null id, otherwise the value's index plus one.
      field.write(dataOutput, rs, column);
   }

   public static final Object Field_read(Field field, DataInput dataInput) throws IOException {
      // Must be given the same field that wrote the data; for enum fields a stored 3 decodes to
      // the value at index 2.
      return field.read(dataInput);
   }

   public static final Object Field_toJdbcValue(Field field, Object val) {
      return field.toJdbcValue(val);
   }

   public static final String FieldOrder_getFieldId(FieldOrder fieldOrder) {
      // Returns the id whether the order holds a Field or, after de-serialization, only the id
      // string.
      return fieldOrder.getFieldId();
   }

   public static final Group Group_new(String id, Message description, Group[] groups, Map records) {
      return new Group(id, description, groups, records);
   }

   public static final void Group_setGroups(Group group, Group[] groups) {
      group.setGroups(groups);
   }

   public static final String Query_getRecordId(Query query) {
      return query.getRecordId();
   }

   public static final String[] Query_getFieldIds(Query query) {
      return query.getFieldIds();
   }

   public static final QueryResult QueryResult_new(Field[] unionFields, PolymorphicRecord[] polymorphicRecords, DataIterator dataIterator) {
      return new QueryResult(unionFields, polymorphicRecords, dataIterator);
   }

   public static final void Record_setSubtypes(Record record, Record[] subtypes) {
      record.setSubtypes(subtypes);
   }

   public static final String SimpleCondition_getFieldId(SimpleCondition simpleCondition) {
      return simpleCondition.getFieldId();
   }

   //
   // PRIVATE Constructor
   //

   private Friends() { }  // uninstantiatable
}

package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * Field whose values must be EnumValue instances of one EnumType. Values are written to data
 * streams as a small index into that EnumType, not as their id.
 */
public final class EnumTypeField extends Field {

   //
   // Constructor
   //

   public EnumTypeField(String id, Message description, EnumType enumType) {
      super(id, description);
      m_enumType = enumType;
   }

   //
   // Public Methods
   //

   /**
    * @see sba.common.dao.query.Field#getType()
    */
   public FieldType getType() {
      return FieldType.ENUM_TYPE;
   }

   /**
    * @see sba.common.dao.query.Field#getEnumType()
    */
   public EnumType getEnumType() {
      return m_enumType;
   }

   /**
    * Formats the object attributes for debugging purposes.
    * @return debug String
    */
   public String toString() {
      Object[] attrValPairs = {
         "id", getId(),
         "description", getDescription(),
         "type", getType().getDescription(),
         "enumType", m_enumType
      };
      return StringUtil.toString(this.getClass(), attrValPairs);
   }

   /**
    * @see sba.common.dao.query.Field#validate(java.lang.Object)
    */
   public String validate(Object value) {
      String msg = super.validate(value);
      if (msg == null) {
         // Membership is tested by identity (==), not equals, so only the EnumType's own instances
         // are accepted. An EnumValue with a matching id that came from elsewhere, such as
         // EnumValue.readExternal, is rejected.
         EnumValue enumValue = (EnumValue)value;
         EnumValue[] enumValues = m_enumType.getValues();
         for (int i = 0; i < enumValues.length; i++) {
            if (enumValues[i] == enumValue) return null;  // no message means valid value
         }
         msg = getIllegalValueMessage(value, "EnumValue does not belong to EnumType");
      }
      return msg;
   }

   /**
    * @see sba.common.dao.query.Field#toString(java.lang.Object)
    */
   public String toString(Object value) {
      if (value == null) return null;
      return ((EnumValue)value).getDescription().getMessage();
   }

   //
   // NOT-PUBLIC Methods
   //

   EnumTypeField() { }  // serialization only

   /**
    * Empty prototype used by FieldType during de-serialization. m_enumType stays null until
    * subtypeReadExternal fills it in.
    */
   Field newInstance() {
      return new EnumTypeField();
   }

   void subtypeWriteExternal(GroupSharedObjectOutput sharedOut) throws IOException {
      // The base id and description come first, then the enum type. subtypeReadExternal reads them
      // in the same order.
      super.subtypeWriteExternal(sharedOut);
      sharedOut.writeEnumType(m_enumType);
   }

   void subtypeReadExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
      super.subtypeReadExternal(sharedIn);
      m_enumType = sharedIn.readEnumType();
   }

   Object map(ResultSet rs, int column) throws SQLException {
      // use underlying database string value to locate and return the appropriate EnumValue instance
      return m_enumType.valueOf(rs.getString(column));
   }

   void write(DataOutput dataOutput, ResultSet rs, int column) throws SQLException, IOException {
      String id = rs.getString(column);
      // null id maps to index zero; non-null id maps to its value index + 1
      int index = (id == null ? 0 : this.m_enumType.getValueIndex(id) + 1);
      SerialUtil.writeSmallUnsignedInt(dataOutput, index);
   }

   void write(DataOutput dataOutput, Object value) throws IOException {
      // null value maps to index zero; non-null value maps to its value index + 1
      int index = 0;
      if (value != null) {
         String id = ((EnumValue)value).getId();
         // Uses the same +1 shift as the ResultSet variant, so both writers produce identical
         // streams.
         index = m_enumType.getValueIndex(id) + 1;
      }
      SerialUtil.writeSmallUnsignedInt(dataOutput, index);
   }

   Object read(DataInput dataInput) throws IOException {
      // read compressed index at which EnumValue is stored, zero = null / non-zero index + 1
      int index = SerialUtil.readSmallUnsignedInt(dataInput);
      // Inverse of write: 0 reads back as null and 3 as the value at position 2. This holds only
      // if the reading EnumType lists its values in the same order as the writing one.
      return (index == 0 ? null : m_enumType.getValueByIndex(index - 1));
   }

   Class[] getValidClasses() {
      return VALID_CLASSES;
   }

   //
   // PRIVATE Members
   //

   private static final Class[] VALID_CLASSES = { EnumValue.class };

   private EnumType m_enumType;
}

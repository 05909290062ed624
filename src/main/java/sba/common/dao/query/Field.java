package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * Instances of this class describe record fields including their ID, description and type.
 * There are a number of subclasses that are used to describe the type of fields and how
 * they are validated and manipulated during queries.
 */
public abstract class Field {

   //
   // Public Methods
   //

   /**
    * Returns the immutable field id.
    * @return ID of this field
    */
   public final String getId() {
      return m_id;
   }

   /**
    * Returns the immutable field description.
    * @return description of this field
    */
   public final Message getDescription() {
      return m_description;
   }

   /**
    * Returns the type of this field.
    * @return {@link FieldType}
    */
   public abstract FieldType getType();

   /**
    * @return firstly {@link #getType()}<code>.{@link FieldType#isLengthSupported()}</code>; then field length or zero if not defined
    */
   public int getLength() {
      // Default for types without a length. Subclasses that support one override this.
      return 0;
   }

   /**
    * @return firstly {@link #getType()}<code>.{@link FieldType#isScaleSupported()}</code>; then field scale or the default value of zero
    */
   public int getScale() {
      return 0;
   }

   /**
    * Returns the EnumType instance to which an underlying EnumValue object must refer
    * in order to be considered valid, or null for other types of fields.
    * @return EnumType or null
    */
   public EnumType getEnumType() {
      return null;
   }

   /**
    * Contract: Returns an English description of why the values do not match this Field, or null if they are valid.
    * The result message exclusively describes the first value that does not match.
    * @param values to match to this field
    * @return null if values are valid, else message describing first invalid value
    */
   public final String validate(Object[] values) {
      // A null or empty array counts as valid. Checking stops at the first invalid element, so
      // only that element is reported.
      String msg = null;
      if (values != null) {
         for (int i = 0, len = values.length; i < len; i++) {
            msg = validate(values[i]);
            if (msg != null) break;
         }
      }
      return msg;
   }

   /**
    * Contract: Returns an English description of why the value does not match this Field,
    * or null if the value is valid.  The output of this method is intended for developers
    * more than end-users.
    * @param value to match to this field
    * @return null if value is valid, else message describing invalidity
    */
   public String validate(Object value) {
      // Null is accepted here; subclasses add their own checks after calling this. A non-null
      // value must be assignable to each class from getValidClasses. It must also not be
      // assignable to any class from getInvalidClasses.
      String msg = null;
      if (value != null) {
         Class valueClass = value.getClass();
         Class[] classes = getValidClasses();
         int i = 0;
         for (; i < classes.length; i++) {
            if (!classes[i].isAssignableFrom(valueClass)) {
               msg = getInvalidClassValueMessage(value);
               break;
            }
         }
         if (msg == null) {
            classes = getInvalidClasses();
            if (classes != null) {
               for (i = 0; i < classes.length; i++) {
                  if (classes[i].isAssignableFrom(valueClass)) {
                     msg = getInvalidClassValueMessage(value);
                     break;
                  }
               }
            }

         }
      }
      return msg;
   }

   /**
    * Returns a formatted String containing the maximally-interesting information
    * for end-users. Subclasses must override and tailor the format to the
    * field type.
    * @param fieldValue to format
    * @return formatted String
    */
   public abstract String toString(Object fieldValue);

   /**
    * Formats the object attributes for debugging purposes.
    * @return debug String
    */
   public String toString() {
      Object[] attrValPairs = {
         "id", m_id,
         "description", m_description,
         "type", getType().getDescription(),
      };
      return StringUtil.toString(this.getClass(), attrValPairs);

   }

   //
   // NON-PUBLIC Methods
   //

   /**
    * For de-serialization only
    */
   Field() { }

   /**
    * Creates a Field instance with appropriate values.
    * @param id of the field
    * @param description of the field
    */
   Field(String id, Message description) {
      m_id = id;
      m_description = description;
   }

   /**
    * Subclasses must override this method and return a new instance of itself.
    * Framework use only.
    */
   abstract Field newInstance();  // MUST override

   /**
    * Writes the id, then the description. Subclasses call this first and append their own data
    * after it. subtypeReadExternal must mirror the same order.
    */
   void subtypeWriteExternal(GroupSharedObjectOutput sharedOut) throws IOException {
      ObjectOutput out = sharedOut.getObjectOutput();
      // Note that super.subtypeWriteExternal() must be called by all subclasses.
      SerialUtil.writeString(out, m_id);
      sba.common.util.Friends.Message_writeExternal(m_description, sharedOut);
   }

   void subtypeReadExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
      ObjectInput in = sharedIn.getObjectInput();
      // Note that super.subtypeReadExternal() must be called by all subclasses.
      m_id = SerialUtil.readString(in);
      m_description = new Message();
      sba.common.util.Friends.Message_readExternal(m_description, sharedIn);
   }

   /**
    * Serializes this field, prefixed by the index of its type.
    * @param sharedOut output to write to
    */
   void writeExternal(GroupSharedObjectOutput sharedOut) throws IOException {
      // The leading byte is this type's position in FieldType.INSTANCES, which readExternal uses
      // to pick the prototype. Reordering that array changes the meaning of data already written.
      byte index = getType().getInstanceIndex();
      ObjectOutput objectOutput = sharedOut.getObjectOutput();
      objectOutput.writeByte(index);
      this.subtypeWriteExternal(sharedOut);
   }

   /**
    * Framework use only.
    */
   Object toJdbcValue(Object val) {
      // By default the value goes to JDBC unchanged.
      return val;
   }

   /**
    * Framework use only.
    */
   abstract Object map(ResultSet rs, int column) throws SQLException;

   /**
    * Framework use only.
    */
   abstract void write(DataOutput dataOutput, ResultSet rs, int column) throws SQLException, IOException;

   abstract void write(DataOutput dataOutput, Object value) throws IOException;

   abstract Object read(DataInput dataInput) throws IOException;

   abstract Class[] getValidClasses();

   /**
    * Null means no class is excluded.
    */
   Class[] getInvalidClasses() {
      return null;
   }

   /**
    * Calls value.toString(), so value must be non-null.
    */
   String getIllegalValueMessage(Object value, String reason) {
      StringBuffer buf = new StringBuffer(200);
      buf.append("Field ");
      buf.append(m_id);
      buf.append(": ");
      buf.append(reason);
      buf.append(" - ");
      buf.append(value.toString());
      buf.append(" (");
      buf.append(value.getClass().getName());
      buf.append(")");
      return buf.toString();
   }

   /**
    * Returns a Field instance whose values have been initialized from conventional serialization.
    * Framework use only.
    * @param sharedIn input to read from
    * @return Field instance
    */
   static Field readExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
      ObjectInput in = sharedIn.getObjectInput();
      // The byte is used directly as an index into FieldType.INSTANCES. A negative or too-large
      // byte throws ArrayIndexOutOfBoundsException. The new field is blank until
      // subtypeReadExternal fills it in.
      byte index = in.readByte();
      Field field= FieldType.getInstanceByIndex(index).newFieldInstance();
      field.subtypeReadExternal(sharedIn);
      return field;
   }

   /**
    * Calls value.toString(), so value must be non-null. The message lists the accepted classes and
    * then any excluded ones.
    */
   private String getInvalidClassValueMessage(Object value) {
      StringBuffer buf = new StringBuffer(200);
      buf.append("Field ");
      buf.append(m_id);
      buf.append(": Illegal value=");
      buf.append(value.toString());
      buf.append(" (");
      buf.append(value.getClass().getName());
      buf.append("). ");
      buf.append("Value must be an instance of: ");
      Class[] classes = getValidClasses();
      for (int i = 0; i < classes.length; i++) {
         if (i != 0) buf.append(", ");
         buf.append(classes[i].getName());
      }
      classes = getInvalidClasses();
      if (classes != null) {
         buf.append("; with the exception of: ");
         for (int i = 0; i < classes.length; i++) {
            if (i != 0) buf.append(", ");
            buf.append(classes[i].getName());
         }
      }
      return buf.toString();
   }

   //
   // PRIVATE Members
   //

   /** Immutable identifier assigned to the Field. */
   private String m_id;

   /** Immutable descriptive name of the Field. */
   private Message m_description;
}

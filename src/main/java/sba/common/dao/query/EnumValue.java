package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.PlainJavaObjectConvertible;
import sba.common.util.StringUtil;

/**
 * The EnumValue is the value type for the EnumType.  It serves as a key
 * and description of the enumeration values.  Instances of this class
 * are immutable.
 */
public final class EnumValue implements PlainJavaObjectConvertible {

   //
   // Public Methods
   //

   /**
    * Returns the immutable identifier of this enumeration value.
    * @return the identification String
    */
   public String getId() {
      return m_id;
   }

   /**
    * Returns the immutable descriptive name of this enumeration value.  It is
    * intended to describe the value in a user readable format.
    * @return the Message
    */
   public Message getDescription() {
      return m_description;
   }

   /**
    * Concatenates the identifier and description to generate a debugging-relevant
    * String.
    * @return the String
    */
   public String toString() {
      return StringUtil.concat(m_id, ":", m_description.toString());
   }

   /**
    * Returns true if and only if other object is an EnumValue and has the same
    * identifier as this object.
    * @param obj other object
    * @return true if the other object equals this object
    */
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof EnumValue)) return false;
      EnumValue enumValue = (EnumValue)obj;
      // Equality and hashing use only the id. Two values with the same id but different
      // descriptions are therefore equal.
      return m_id.equals(enumValue.m_id);
   }

   /**
    * Returns a hash code composed of the identification string.
    * @return the hash code
    */
   public int hashCode() {
      return m_id.hashCode();
   }

   /**
    * @see sba.common.util.PlainJavaObjectConvertible#toPlainJavaObject()
    */
   public Object toPlainJavaObject() {
      // The plain form is just the id; the description is dropped.
      return m_id;
   }

   //
   // Non-Public Methods
   //

   EnumValue(String id, Message description) {
      m_id = id;
      m_description = description;
   }

   /**
    * Writes the id, then the description. readExternal reads them in the same order.
    */
   void writeExternal(GroupSharedObjectOutput sharedOut) throws IOException {
      ObjectOutput out = sharedOut.getObjectOutput();
      SerialUtil.writeString(out, m_id);
      sba.common.util.Friends.Message_writeExternal(m_description, sharedOut);
   }

   /**
    * Builds a new instance on every call, so the result is never == to an existing value, even
    * when the ids match.
    */
   static EnumValue readExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
      ObjectInput in = sharedIn.getObjectInput();
      String id = SerialUtil.readString(in);
      Message description = new Message();
      sba.common.util.Friends.Message_readExternal(description, sharedIn);
      return new EnumValue(id, description);
   }

   //
   // PRIVATE Members
   //

   /** Stringified immutable identifier. */
   private final String m_id;

   /** Immutable description of the enumeration value. */
   private final Message m_description;
}

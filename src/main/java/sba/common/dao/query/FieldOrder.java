package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/**
 * Container used to contain a field and sort order (ascending or descending)
 * for creating a SELECT statement's ORDER BY clause.  Instances of this class
 * are mutable, and not thread-safe.
 */
public final class FieldOrder {

   //
   // Public Constructors
   //

   /**
    * Default constructor to support serialization.
    */
   public FieldOrder() { }

   //
   // Public Methods
   //

   /**
    * Constructor to quickly set all the attributes; attribute validity is
    * not guaranteed.
    */
   public FieldOrder(Field field, boolean descending) {
      // The field is held as Object because after readExternal only its id String is kept.
      m_fieldObj = field;
      m_descending = descending;
   }

   /**
    * Returns the field on which the enclosing query's results will be
    * ordered.
    * @return the field
    */
   public Field getfield() {
      // After de-serialization m_fieldObj is a String, so this cast throws ClassCastException
      // until setfield is called.
      return (Field)m_fieldObj;
   }

   /**
    * Sets the field on which the enclosing query's results will be
    * ordered.
    * @param field to set
    */
   public void setfield(Field field) {
      m_fieldObj = field;
   }

   /**
    * Determines whether the enclosing query's results will be ordered
    * in ascending or descending order based on the field.
    * @return true if descending, else false for ascending
    */
   public boolean isDescending() {
      return m_descending;
   }

   /**
    * Sets the ascending or descending specifier for this field order.
    * @param descending use true for descending, false for ascending.
    */
   public void setDescending(boolean descending) {
      m_descending = descending;
   }

   /**
    * Returns the String representation of this object to facilitate
    * debugging.  The format is:
    * <pre>
    *   &lt;Field ID&gt; &lt;asc|desc&gt;
    * </pre>
    * @return the formatted String
    */
   public String toString() {
      return StringUtil.concat(this.getFieldId(), " ", m_descending ? "desc" : "asc");
   }

   /**
    * Returns a message if this object contains an inconsistent set of attributes or null
    * if all is good.
    * @return message if inconsistents found else null
    */
   public String validate() {
      String msg = null;
      // Only null is rejected; an id String left by de-serialization passes.
      if (m_fieldObj == null) msg = "Field is null";
      return msg;
   }

   //
   // Non-Public Methods
   //

   /**
    * Returns the field ID of m_fieldObj, which holds either a Field or, after
    * de-serialization, only the field's id.
    * Framework use only.
    * @return the field's id
    */
   String getFieldId() {
      // Handles both states of m_fieldObj. A null m_fieldObj yields null.
      return m_fieldObj instanceof Field ? ((Field)m_fieldObj).getId() : (String)m_fieldObj;
   }

   /**
    * Serializes this object.
    * Framework use only.
    * @param out to write to
    */
   void writeExternal(ObjectOutput out) throws IOException {
      // Only the id is written, never the Field itself, so readExternal restores a String.
      SerialUtil.writeString(out, getFieldId());
      out.writeBoolean(m_descending);
   }

   /**
    * De-serializes this object's attributes.
    * Framework use only.
    * @param in to read from
    */
   void readExternal(ObjectInput in) throws IOException {
      // Same order as writeExternal: id, then the descending flag.
      m_fieldObj = SerialUtil.readString(in);
      m_descending = in.readBoolean();
   }

   //
   // PRIVATE Members
   //

   static final long serialVersionUID = 1L;

   /** Either the Field or, after de-serialization, the field id String. */
   private Object m_fieldObj;

   /** True if ordered in descending order, else it is in ascending order. */
   private boolean m_descending;
}

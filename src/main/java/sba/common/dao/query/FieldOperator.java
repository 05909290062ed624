package sba.common.dao.query;

import sba.common.util.MessageFactory;

/**
 * Enumeration of comparison operators used during query analysis.  The
 * validity of an operator depends on the field value types.
 */
public final class FieldOperator extends sba.common.util.Enum {

   //
   // Enum Instances
   //

   public static final FieldOperator IS_NULL = new FieldOperator("N", Messages.FIELD_OP_IS_NULL, 0, 0);
   /**
    * Operators built with the two-argument constructor expect exactly one value.
    */
   public static final FieldOperator EQUAL = new FieldOperator("=", Messages.FIELD_OP_EQUAL);
   public static final FieldOperator NOT_EQUAL = new FieldOperator("!=", Messages.FIELD_OP_NOT_EQUAL);
   public static final FieldOperator LESS = new FieldOperator("<", Messages.FIELD_OP_LESS);
   public static final FieldOperator LESS_OR_EQUAL = new FieldOperator("<=", Messages.FIELD_OP_LESS_OR_EQUAL);
   public static final FieldOperator GREATER = new FieldOperator(">", Messages.FIELD_OP_GREATER);
   public static final FieldOperator GREATER_OR_EQUAL = new FieldOperator(">=", Messages.FIELD_OP_GREATER_OR_EQUAL);
   /**
    * IN expects one or more values with no upper bound, BETWEEN exactly two, and IS_NULL none.
    */
   public static final FieldOperator IN = new FieldOperator("I", Messages.FIELD_OP_IN, 1, Integer.MAX_VALUE);
   public static final FieldOperator BETWEEN = new FieldOperator("B", Messages.FIELD_OP_BETWEEN, 2, 2);
   public static final FieldOperator CONTAINS = new FieldOperator("C", Messages.FIELD_OP_CONTAINS);
   public static final FieldOperator STARTS_WITH = new FieldOperator("S", Messages.FIELD_OP_STARTS_WITH);
   public static final FieldOperator ENDS_WITH = new FieldOperator("E", Messages.FIELD_OP_ENDS_WITH);

   //
   // Public Object Methods
   //

   /**
    * Return the minimum number values this operator expects for a simple condition.
    * @return the minimum number values
    */
   public int getMinValues() {
      return m_minValues;
   }

   /**
    * Return the maximum number values this operator expects for a simple condition.
    * @return the maximum number values expected
    */
   public int getMaxValues() {
      return m_maxValues;
   }

   //
   // Non-public Methods
   //

   /**
    * @see sba.common.util.Enum#getInstances()
    */
   protected sba.common.util.Enum[] getInstances() {
      return INSTANCES;
   }

   /**
    * Returns the array index of this instance.
    * @return array index of this instance
    */
   byte getInstanceIndex() {
      // Finds the position by identity. That position is the stored form, so new operators may be
      // appended to INSTANCES, but reordering breaks existing data. A byte index limits the array
      // to 127 entries.
      for (byte i = 0; i < INSTANCES.length; i++) {
         if (this == INSTANCES[i]) {
            return i;
         }
      }
      throw new AssertionError(this.toString());  // bug in code if this occurs
   }

   static FieldOperator getInstanceByIndex(byte index) {
      // No bounds check: an index outside the array throws ArrayIndexOutOfBoundsException.
      return INSTANCES[index];
   }

   //
   // Static Members
   //

   public static final FieldOperator[] INSTANCES = {
      IS_NULL,
      EQUAL, NOT_EQUAL,
      LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL,
      IN, BETWEEN,
      CONTAINS, STARTS_WITH, ENDS_WITH
   };
   static final long serialVersionUID = 1L;


   //
   // PRIVATE Constructors
   //

   private FieldOperator(Object id, MessageFactory description) {
      this(id, description, 1, 1);
   }

   private FieldOperator(Object id, MessageFactory description, int minValues, int maxValues) {
      super(id, description);
      m_minValues = minValues;
      m_maxValues = maxValues;
   }

   //
   // PRIVATE Members
   //

   private int m_minValues;
   private int m_maxValues;
}

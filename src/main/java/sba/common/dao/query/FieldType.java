package sba.common.dao.query;

import sba.common.util.MessageFactory;

/**
 * Enumeration of cross-RDBMS field types.  The field values are
 * only types of data supported directly by the framework and
 * its utilities.
 */
public final class FieldType extends sba.common.util.Enum {

   //
   // PRIVATE Static Members
   //

   private static final FieldOperator[] OP_EQUALITY =
      { FieldOperator.EQUAL, FieldOperator.NOT_EQUAL };

   /**
    * These arrays must stay declared above the enum instances. Static fields initialize in textual
    * order, so an instance built earlier would capture null.
    */
   private static final FieldOperator[] OP_EQUALITY_IN =
      { FieldOperator.EQUAL, FieldOperator.NOT_EQUAL, FieldOperator.IN };

   private static final FieldOperator[] OP_ALL_BUT_LIKE =
      { FieldOperator.EQUAL, FieldOperator.NOT_EQUAL,
        FieldOperator.LESS,
        FieldOperator.LESS_OR_EQUAL,
        FieldOperator.GREATER,
        FieldOperator.GREATER_OR_EQUAL,
        FieldOperator.IN, FieldOperator.BETWEEN };

   private static final FieldOperator[] OP_ALL =
      { FieldOperator.EQUAL, FieldOperator.NOT_EQUAL,
        FieldOperator.LESS,
        FieldOperator.LESS_OR_EQUAL,
        FieldOperator.GREATER,
        FieldOperator.GREATER_OR_EQUAL,
        FieldOperator.IN, FieldOperator.BETWEEN,
        FieldOperator.CONTAINS,
        FieldOperator.STARTS_WITH,
        FieldOperator.ENDS_WITH };

   //
   // Enum Instances
   //

   public static final FieldType BOOLEAN = new FieldType("B", Messages.FIELD_TYPE_BOOLEAN,
                                                         OP_EQUALITY, new BooleanField());

   /**
    * NUMBER supports both length/precision and scale. STRING supports length only. All other types
    * support neither.
    */
   public static final FieldType NUMBER = new FieldType("N", Messages.FIELD_TYPE_NUMBER,
                                                        true, true,
                                                        OP_ALL_BUT_LIKE, new NumberField());

   public static final FieldType STRING = new FieldType("S", Messages.FIELD_TYPE_STRING,
                                                        true, false,
                                                        OP_ALL, new StringField());

   public static final FieldType DATE = new FieldType("D", Messages.FIELD_TYPE_DATE,
                                                      OP_ALL_BUT_LIKE, new DateField());

   public static final FieldType TIME = new FieldType("T", Messages.FIELD_TYPE_TIME,
                                                      OP_ALL_BUT_LIKE, new TimeField());

   public static final FieldType DATE_TIME = new FieldType("DT", Messages.FIELD_TYPE_DATE_TIME,
                                                           OP_ALL_BUT_LIKE, new DateTimeField());

   public static final FieldType TIMESTAMP = new FieldType("TS", Messages.FIELD_TYPE_TIMESTAMP,
                                                           OP_ALL_BUT_LIKE, new TimestampField());

   /**
    * Each type keeps one prototype Field built during class initialization, used only to create
    * blank instances when de-serializing. ENUM_TYPE allows only equality and IN; CONTAINS,
    * STARTS_WITH and ENDS_WITH are limited to STRING.
    */
   public static final FieldType ENUM_TYPE = new FieldType("E", Messages.FIELD_TYPE_ENUM_TYPE,
                                                           OP_EQUALITY_IN, new EnumTypeField());

   //
   // Public Object Methods
   //

   /**
    * Returns true if fields of this type support a "length" property.
    * @return true if supported
    */
   public boolean isLengthSupported() {
      return m_lengthSupported;
   }

   /**
    * Returns true if fields of this type support a "precision" property.
    * @return true if supported
    */
   public boolean isPrecisionSupported() {
      // Reports the same flag as isLengthSupported.
      return m_lengthSupported;
   }

   /**
    * Returns true if fields of this type support a "scale" property.
    * @return true if supported
    */
   public boolean isScaleSupported() {
      return m_scaleSupported;
   }

   /**
    * Returns the list of operators that are supported for fields of this type.
    * @return array of supported operators
    */
   public FieldOperator[] getSupportedOperators() {
      // Returns the internal array itself, which is shared by every field of this type and by
      // other types using the same operator set.
      return m_supportedOperators;
   }

   //
   // Non-Public Methods
   //

   /**
    * @see sba.common.util.Enum#getInstances()
    */
   protected sba.common.util.Enum[] getInstances() {
      return INSTANCES;
   }

   /**
    * Returns the array index of this instance.
    * Framework use only.
    * @return array index of this instance
    */
   byte getInstanceIndex() {
      // The position in INSTANCES is the byte Field.writeExternal stores, so entries may be
      // appended but not reordered. A byte index limits the array to 127 types.
      for (byte i = 0; i < INSTANCES.length; i++) {
         if (this == INSTANCES[i]) {
            return i;
         }
      }
      throw new AssertionError(this);  // bug in code if this occurs
   }

   /**
    * Framework use only.
    */
   static FieldType getInstanceByIndex(byte index) {
      // No bounds check: an index outside the array throws ArrayIndexOutOfBoundsException.
      return INSTANCES[index];
   }

   /**
    * Returns a new Field instance of this type.
    * Framework use only.
    * @return new instance
    */
   Field newFieldInstance() {
      return m_prototype.newInstance();
   }

   /**
    * Must stay after the instance declarations so it holds non-null entries. Its order is the
    * serialized type code.
    */
   public static final FieldType[] INSTANCES = {
      BOOLEAN, NUMBER, STRING,
      DATE, TIME, DATE_TIME, TIMESTAMP,
      ENUM_TYPE
   };

   //
   // PRIVATE Members
   //

   private boolean m_lengthSupported;
   private boolean m_scaleSupported;
   private FieldOperator[] m_supportedOperators;
   /** Used only to create new instances of the right type. */
   private transient Field m_prototype;

   //
   // PRIVATE Constructors
   //

   private FieldType(Object id, MessageFactory description,
                     FieldOperator[] supportedOperators,
                     Field prototype) {
      // Types built with this constructor support neither length nor scale.
      this(id, description, false, false, supportedOperators, prototype);
   }

   private FieldType(Object id, MessageFactory description,
                     boolean precisionSupported,
                     boolean scaleSupported,
                     FieldOperator[] supportedOperators,
                     Field prototype) {
      super(id, description);
      // Scale without precision is rejected: (true, true) and (true, false) are allowed, (false,
      // true) throws.
      if (scaleSupported && !precisionSupported) throw new IllegalArgumentException();
      m_lengthSupported = precisionSupported;
      m_scaleSupported = scaleSupported;
      m_supportedOperators = supportedOperators;
      m_prototype = prototype;
   }
}

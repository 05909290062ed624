/*
 * Holds the ordered values (id plus description) of an enumeration, built either from a given
 * EnumValue array or by reflection from a class whose public static INSTANCES array holds
 * sba.common.util.Enum objects. Types built from a class are cached by class name in a shared map
 * through getInstance(String), while array-built types are created anew on each call. toEnum and
 * toEnumValue convert between the two forms by matching the string form of each instance's plain
 * Java object against value ids. writeExternal writes either the class name alone or the full
 * value list, and readExternal rebuilds the type through the matching constructor.
 */
package sba.common.dao.query;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Modifier;
import java.util.Map;

import sba.common.factory.FactoryUtil;
import sba.common.io.SerialUtil;
import sba.common.util.ClassUtil;
import sba.common.util.StringUtil;

/**
 * Contains all values (keys and descriptions) of an enumeration. Keys may
 * have a type-safe enumeration instance.
 */
public final class EnumType
{
    public EnumValue[] getValues()
    {
        return m_values;
    }

    public String toString()
    {
        Object[] attrValPairs = { "values", m_values,
                                  "enum-class", getEnumClass() };
        return StringUtil.toString(EnumType.class, attrValPairs);
    }

    public Class getEnumClass()
    {
        // Only class-built types have instances, and loadEnumInstances rejects an empty array, so
        // element 0 always exists here.
        return m_enumInstances == null ? null : m_enumInstances[0].getClass();
    }

    public sba.common.util.Enum toEnum(EnumValue enumValue)
    {
        String id = enumValue.getId();
        // Linear scan comparing each instance's plain Java object, as a string, with the value id;
        // ids were derived the same way in the class-based constructor.
        for (int i = 0; i < m_enumInstances.length; i++) {
            sba.common.util.Enum enumInstance = m_enumInstances[i];
            if (enumInstance.toPlainJavaObject().toString().equals(id)) {
                return enumInstance;
            }
        }

        // Reached when no instance carries the id, for example an EnumValue taken from a different
        // EnumType.
        throw new IllegalArgumentException(enumValue.toString());
    }

    public EnumValue toEnumValue(sba.common.util.Enum enumInstance)
    {
        // Uses the same string key as toEnum; valueOf throws IllegalArgumentException if no value
        // has that id.
        return valueOf(enumInstance.toPlainJavaObject().toString());
    }

    static EnumType getInstance(EnumValue[] values)
    {
        return new EnumType(values);
    }

    static EnumType getInstance(String enumClassName)
        throws EnumClassException
    {
        // Unlocked read first, then a locked re-check so two threads missing at once still store
        // and return one shared instance per class name.
        EnumType instance = (EnumType)sm_instances.get(enumClassName);
        if (instance == null) {
            synchronized(sm_instances) {
                instance = (EnumType)sm_instances.get(enumClassName);
                if (instance == null) {
                    instance = new EnumType(enumClassName);
                    sm_instances.put(enumClassName, instance);
                }
            }
        }
        return instance;
    }

    EnumValue valueOf(String valueId)
    {
        // Linear search; with duplicate ids the first match wins.
        for (int i = 0; i < m_values.length; i++) {
            if (m_values[i].getId().equals(valueId)) {
                return m_values[i];
            }
        }
        throw new IllegalArgumentException(valueId);
    }

    int getValueIndex(String valueId)
    {
        // Returns the position in m_values, which getValueByIndex accepts as the inverse.
        for (int i = 0; i < m_values.length; i++) {
            if (m_values[i].getId().equals(valueId)) {
                return i;
            }
        }
        throw new IllegalArgumentException(valueId);
    }

    EnumValue getValueByIndex(int index)
    {
        // An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
        return m_values[index];
    }

    void writeExternal(GroupSharedObjectOutput sharedOut)
        throws IOException
    {
        ObjectOutput out = sharedOut.getObjectOutput();
        // A null class name marks the array-based form and is followed by the count and each
        // value; otherwise only the class name is written and the values are rebuilt from the
        // class on read.
        if (m_enumInstances == null) {
            SerialUtil.writeString(out, null);
            SerialUtil.writeSmallUnsignedInt(out, m_values.length);
            for (int i = 0; i < m_values.length; i++) {
                m_values[i].writeExternal(sharedOut);
            }
        }
        else {
            SerialUtil.writeString(out, m_enumInstances[0].getClass().getName());
        }
    }

    static EnumType readExternal(GroupSharedObjectInput sharedIn)
        throws IOException, ClassNotFoundException
    {
        ObjectInput in = sharedIn.getObjectInput();
        String enumClassName = SerialUtil.readString(in);
        // Bypasses the cache, so each read builds a fresh EnumType from the class; class errors
        // are reported as ClassNotFoundException.
        if (enumClassName != null) {
            try {
                return new EnumType(enumClassName);
            }
            catch (EnumClassException exc) {
                throw new ClassNotFoundException(exc.getMessage());
            }
        }

        int len = SerialUtil.readSmallUnsignedInt(in);

        EnumValue[] values = new EnumValue[len];
        for (int i = 0; i < len; i++) {
            values[i] = EnumValue.readExternal(sharedIn);
        }
        return new EnumType(values);
    }

    private EnumType(EnumValue[] values)
    {
        m_enumInstances = null;
        m_values = values;
    }

    private EnumType(String enumClassName)
        throws EnumClassException
    {
        // m_values is filled in INSTANCES order, so an index refers to the same entry in both
        // arrays.
        m_enumInstances = loadEnumInstances(enumClassName);
        m_values = new EnumValue[m_enumInstances.length];
        for (int i = 0; i < m_enumInstances.length; i++) {
            sba.common.util.Enum enumClass = m_enumInstances[i];
            String id = enumClass.toPlainJavaObject().toString();
            m_values[i] = new EnumValue(id, enumClass.getDescription());
        }
    }

    private static sba.common.util.Enum[] loadEnumInstances(String enumClassName)
        throws EnumClassException
    {
        Class enumClass = loadEnumClass(enumClassName);

        sba.common.util.Enum[] instances = null;

        try {
            java.lang.reflect.Field field = enumClass.getDeclaredField(FIELD_INSTANCES);
            if (field != null) {
                int modifiers = field.getModifiers();
                Class type = field.getType();

                // The field must be public and static, and its type must be an array whose
                // component type is exactly the enumeration class, not a subtype or supertype.
                if (((modifiers & Modifier.PUBLIC) != 0) &&
                    ((modifiers & Modifier.STATIC) != 0) &&
                    (type.isArray()) &&
                    (type.getComponentType() == enumClass)) {

                    // Array is not null and has at least 1 element ?
                    instances = (sba.common.util.Enum[])field.get(null);
                    // An empty array fails the requirements just like a missing field.
                    if (instances.length == 0) {
                        instances = null;
                    }
                }
            }
        }
        catch (NoSuchFieldException exc) {
            instances = null;
        }
        catch (IllegalAccessException exc) {
            throw new InternalError(exc.toString()); // should not happen
        }

        // Not satisfied the requirements for an enumeration class ?
        if (instances == null) {
            // For a class a.B the message reads "No public static field: a.B[] INSTANCES".
            String msg = StringUtil.concat("No public static field: ",
                                           enumClass.getName(),
                                           "[] ",
                                           FIELD_INSTANCES);
            throw new EnumClassException(msg);
        }

        return instances;
    }

    private static Class loadEnumClass(String enumClassName)
        throws EnumClassException
    {
        Class enumClass = null;
        Throwable cause = null;
        try {
            // NULL (current) class loader
            enumClass = ClassUtil.forName(enumClassName, null);

            // Not a subtype of sba.common.util.Enum ?
            String msg = FactoryUtil.checkSubtypeOf(enumClass, sba.common.util.Enum.class);
            if (msg != null) {

                // Thrown inside the try but not matched by the catches below, so it leaves the
                // method directly.
                throw new EnumClassException(msg);
            }
            return enumClass;
        }
        catch (ExceptionInInitializerError exc) {
            // Caught before LinkageError, of which it is a subtype, so the initializer's own cause
            // is reported instead of the wrapper.
            cause = exc.getCause();
        }
        catch (ClassNotFoundException exc) {
            cause = exc;
        }
        catch (LinkageError exc) {
            cause = exc;
        }
        throw new EnumClassException(cause.toString());
    }

    // Instance data:

    private final EnumValue[] m_values;
    /**
     * Null when the type was built from an explicit EnumValue array.
     */
    private final sba.common.util.Enum[] m_enumInstances;  // May be null


    // Static data:

    // Name of static field in enumeration class
    private static final String FIELD_INSTANCES = "INSTANCES";


    // static initializer
    static
    {
        sm_instances = new ConcurrentReaderHashMap();
    }

    /**
     * Maps class name to EnumType; ConcurrentReaderHashMap lets getInstance read without taking
     * the lock.
     */
    private static final Map sm_instances;
}

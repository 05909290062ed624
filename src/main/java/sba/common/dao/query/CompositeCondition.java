package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import sba.common.io.DataInputBuffer;
import sba.common.io.DataOutputBuffer;
import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/**
 * A class for composite conditions used in queries.
 * A composite condition is composed of several simple or composite
 * conditions joined with a logical operator.
 *
 * @see Condition
 */
public final class CompositeCondition
    extends Condition
{
    //- $Serial: 6$

    static final long serialVersionUID = 6L;

    /**
    * Constructs an empty composite condition.
    * Use the <code>setXXX</code> methods to set the 
    * parts of the composite condition.
    */
    public CompositeCondition()
    {}

    /**
    * Constructs a new composite condition.
    *
    * @param negated true if the composite condition is negated;
    *   false, otherwise
    * @param operator the logical operator to join the conditions
    * @param conditions the conditions
    */
    public CompositeCondition(boolean negated,
                              LogicalOperator operator,
                              Condition[] conditions)
    {
        super(negated);
        m_operator = operator;
        // The array is kept as passed, so later changes by the caller show up in this condition.
        m_conditions = conditions;
    }

    /**
    * Returns the conditions
    *
    * @return the conditions
    */
    public Condition[] getConditions()
    {
        return m_conditions;
    }

    /**
    * Sets the conditions
    *
    * @param conditions the conditions
    */
    public void setConditions(Condition[] conditions)
    {
        m_conditions = conditions;
    }

    /**
    * Returns the logical operator joining the conditions in this composite
    * condition.
    *
    * @return the operator
    */
    public LogicalOperator getOperator()
    {
        return m_operator;
    }

    /**
    * Sets the logical operator joining the conditions in this composite
    * condition.
    *
    * @param operator the operator
    */
    public void setOperator(LogicalOperator operator)
    {
        m_operator = operator;
    }

    public String validate()
    {
        String msg = null;

        // The first error found is reported: a missing operator, then missing or empty conditions,
        // then each child in order. Nested composites are checked recursively.
        if (m_operator == null) {
            msg = "Operator is null";
        }
        else if ((m_conditions == null) ||
                 (m_conditions.length == 0)) {
            msg = "Conditions are null";
        }
        else {
            for (int i = 0; i < m_conditions.length; i++) {
                // Stops at the first child that fails.
                if ((msg = m_conditions[i].validate()) != null) {
                    break;
                }
            }
        }
        return msg;
    }

    public String toString()
    {
        Object[] attrValPairs = { "negated", Boolean.valueOf(isNegated()),
                                  "operator", m_operator,
                                  "conditions", m_conditions };

        return StringUtil.toString(CompositeCondition.class, attrValPairs);
    }

    /**
     * The layout is the negated flag, the operator index byte, the count, then each child with its
     * composite tag. readExternal reads it back in the same order. m_operator and m_conditions
     * must be non-null here, or this throws a NullPointerException.
     */
    void writeExternal(DataOutput out,
                       DataOutputBuffer outBuf)
        throws IOException
    {
        out.writeBoolean(isNegated());
        out.writeByte(m_operator.getInstanceIndex());

        SerialUtil.writeSmallUnsignedInt(out, m_conditions.length);
        for (int i = 0; i < m_conditions.length; i++) {
            _write(out, outBuf, m_conditions[i]);
        }
    }

    void readExternal(DataInput in)
        throws IOException
    {
        setNegated(in.readBoolean());
        // The operator goes round-trip as its one-byte instance index.
        m_operator = LogicalOperator.getInstanceByIndex(in.readByte());

        int len = SerialUtil.readSmallUnsignedInt(in);
        m_conditions = new Condition[len];
        for (int i = 0; i < len; i++) {
            m_conditions[i] = _read(in);
        }
    }

    /**
     * The same inBuf is passed to every child in order, so the children consume it in the order
     * they wrote into outBuf.
     */
    void readExternalPending(Map recordFields,
                             DataInputBuffer inBuf)
        throws IllegalArgumentException
    {
        for (int i = 0; i < m_conditions.length; i++) {
            m_conditions[i].readExternalPending(recordFields, inBuf);
        }
    }

    /**
     * The condition tree is written first and the buffered data after it. readPartial expects this
     * order.
     */
    static void write(DataOutput out, Condition condition)
        throws IOException
    {
        DataOutputBuffer outBuf = new DataOutputBuffer(64);
        _write(out, outBuf, condition);
        outBuf.writeBuffer(out);
    }

    /**
     * Returns a two-element array {Condition, DataInputBuffer}. readPending completes it once the
     * record fields are supplied.
     */
    static Object readPartial(DataInput in)
        throws IOException
    {
        Condition condition = _read(in);
        DataInputBuffer dataInputBuffer = DataInputBuffer.readBuffer(in);
        return new Object[] { condition, dataInputBuffer };
    }

    static Condition readPending(Map recordFields, Object partialCondition)
        throws IllegalArgumentException
    {
        // Expects exactly the array built by readPartial.
        Condition condition = (Condition)(((Object[])partialCondition)[0]);
        DataInputBuffer inBuf = (DataInputBuffer)(((Object[])partialCondition)[1]);
        condition.readExternalPending(recordFields, inBuf);
        return condition;
    }

    private static void _write(DataOutput out,
                              DataOutputBuffer outBuf,
                              Condition condition)
        throws IOException
    {
        // One boolean tag precedes each condition so that _read knows which class to build. Any
        // condition that is not composite is read back as a SimpleCondition.
        boolean composite = (condition instanceof CompositeCondition);
        out.writeBoolean(composite);
        condition.writeExternal(out, outBuf);
    }

    private static Condition _read(DataInput in)
        throws IOException
    {
        Condition condition;
        boolean composite = in.readBoolean();
        if (composite) {
            condition = new CompositeCondition();
        }
        else {
            condition = new SimpleCondition();
        }
        condition.readExternal(in);
        return condition;
    }

    private LogicalOperator m_operator;
    private Condition[] m_conditions;
}

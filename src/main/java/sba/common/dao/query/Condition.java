package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import sba.common.io.DataInputBuffer;
import sba.common.io.DataOutputBuffer;

/**
 * A class for all types of conditions used in SBA query expressions.
 *
 * @see SimpleCondition
 * @see CompositeCondition
 */
public abstract class Condition
{
    /**
    * Constructs a condition with the <code>negated</code> attribute
    * set to <code>false</code>.
    */
    public Condition()
    {}

    /**
    * Constructs a condition.
    *
    * @param negated true, if the condition is negated;
    *   false, otherwise
    */
    public Condition(boolean negated)
    {
        // The no-argument constructor leaves this flag false.
        m_negated = negated;
    }

    /**
    * Sets the negated flag of the condition.
    * Use with value <code>false</code> if the condition should not be
    * negated.
    *
    * @param negated true, if the condition is negated;
    *   false, otherwise
    */
    public void setNegated(boolean negated)
    {
        m_negated = negated;
    }

    /**
    * Returns whether or the condition is negated or not.
    *
    * @return true if the condition is negated;
    *    false, otherwise
    */
    public boolean isNegated()
    {
        return m_negated;
    }

    /**
    * Validates the condition.
    *
    * @return an error message or null if validation succeeded
    */
    public abstract String validate();

    /**
     * Structure goes to out. Whatever goes to outBuf is read back later from inBuf in
     * readExternalPending, in the same order.
     */
    abstract void writeExternal(DataOutput out, DataOutputBuffer outBuf)
        throws IOException;

    /**
     * Must read exactly what writeExternal wrote to out, in the same order.
     */
    abstract void readExternal(DataInput in)
        throws IOException;

    /**
     * This is the second read phase, run after the whole tree has been read. It consumes from
     * inBuf what writeExternal put into outBuf.
     */
    abstract void readExternalPending(Map recordFields, DataInputBuffer inBuf)
        throws IllegalArgumentException;

    private boolean m_negated;
}

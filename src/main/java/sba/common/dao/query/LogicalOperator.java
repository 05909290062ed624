/*
 * Defines a closed enumeration of the logical operators AND and OR, each with an id and a
 * description message. It also gives each a byte index for compact encoding.
 */
package sba.common.dao.query;

import sba.common.util.MessageFactory;

public final class LogicalOperator extends sba.common.util.Enum {
    public static final LogicalOperator AND = new LogicalOperator("&&",
            Messages.LOGICAL_OPERATOR_AND);

    public static final LogicalOperator OR = new LogicalOperator("||",
            Messages.LOGICAL_OPERATOR_OR);

    public static final LogicalOperator[] INSTANCES = { AND, OR };

    static final long serialVersionUID = 1L;

    protected sba.common.util.Enum[] getInstances() {
        return INSTANCES;
    }

    /**
     * Finds this constant's position in INSTANCES by identity: AND gives 0 and OR gives 1; an
     * instance not in the array raises AssertionError.
     */
    byte getInstanceIndex() {
        for (byte i = 0; i < INSTANCES.length; i++) {
            if (this == INSTANCES[i]) {
                return i;
            }
        }

        throw new AssertionError(toString());
    }

    /**
     * Inverse of getInstanceIndex; an index outside 0..1 throws ArrayIndexOutOfBoundsException.
     */
    static LogicalOperator getInstanceByIndex(byte index) {
        return INSTANCES[index];
    }

    private LogicalOperator(Object id, MessageFactory description) {
        super(id, description);
    }
}

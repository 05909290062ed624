/*
 * Declares the fixed set of message keys for field types, field operators and the logical
 * operators. Each key's id string equals its constant's name. All keys belong to the bundle named
 * by getBundleName. The private constructor means no other keys can be created outside this class,
 * so adding one means adding a constant here.
 */
package sba.common.dao.query;

import sba.common.util.MessageFactory;

public class Messages extends MessageFactory {
    /**
     * The string passed in is the message id; keep it equal to the constant name, as every entry
     * here does, when adding a key.
     */
    public static final Messages FIELD_OP_ENDS_WITH = new Messages(
            "FIELD_OP_ENDS_WITH");

    public static final Messages FIELD_TYPE_ENUM_TYPE = new Messages(
            "FIELD_TYPE_ENUM_TYPE");

    public static final Messages FIELD_TYPE_STRING = new Messages(
            "FIELD_TYPE_STRING");

    public static final Messages FIELD_TYPE_DATE = new Messages(
            "FIELD_TYPE_DATE");

    public static final Messages FIELD_TYPE_NUMBER = new Messages(
            "FIELD_TYPE_NUMBER");

    public static final Messages FIELD_OP_BETWEEN = new Messages(
            "FIELD_OP_BETWEEN");

    public static final Messages FIELD_OP_GREATER = new Messages(
            "FIELD_OP_GREATER");

    public static final Messages FIELD_TYPE_TIMESTAMP = new Messages(
            "FIELD_TYPE_TIMESTAMP");

    public static final Messages FIELD_OP_GREATER_OR_EQUAL = new Messages(
            "FIELD_OP_GREATER_OR_EQUAL");

    public static final Messages FIELD_OP_CONTAINS = new Messages(
            "FIELD_OP_CONTAINS");

    /**
     * LogicalOperator uses this key and LOGICAL_OPERATOR_OR as the descriptions of its two
     * constants.
     */
    public static final Messages LOGICAL_OPERATOR_AND = new Messages(
            "LOGICAL_OPERATOR_AND");

    public static final Messages FIELD_OP_NOT_EQUAL = new Messages(
            "FIELD_OP_NOT_EQUAL");

    public static final Messages FIELD_OP_EQUAL = new Messages(
            "FIELD_OP_EQUAL");

    public static final Messages FIELD_OP_LESS = new Messages("FIELD_OP_LESS");

    public static final Messages FIELD_TYPE_TIME = new Messages(
            "FIELD_TYPE_TIME");

    public static final Messages LOGICAL_OPERATOR_OR = new Messages(
            "LOGICAL_OPERATOR_OR");

    public static final Messages FIELD_TYPE_BOOLEAN = new Messages(
            "FIELD_TYPE_BOOLEAN");

    public static final Messages FIELD_OP_LESS_OR_EQUAL = new Messages(
            "FIELD_OP_LESS_OR_EQUAL");

    public static final Messages FIELD_OP_STARTS_WITH = new Messages(
            "FIELD_OP_STARTS_WITH");

    public static final Messages FIELD_TYPE_DATE_TIME = new Messages(
            "FIELD_TYPE_DATE_TIME");

    public static final Messages FIELD_OP_IN = new Messages("FIELD_OP_IN");

    public static final Messages FIELD_TYPE_ENUM_CLASS = new Messages(
            "FIELD_TYPE_ENUM_CLASS");

    public static final Messages FIELD_OP_IS_NULL = new Messages(
            "FIELD_OP_IS_NULL");

    /**
     * Bundle base name for these message ids; it matches this class's fully qualified name, so it
     * must change if the class moves.
     */
    protected String getBundleName() {
        return "sba.common.dao.query.Messages";
    }

    /**
     * Private, so the constants above are the only instances.
     */
    private Messages(String messageId) {
        super(messageId);
    }
}

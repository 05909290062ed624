/*
 * Tests the query model: validation of fields and queries, and Java serialization of queries and
 * groups. A serialized query still answers with record and field ids and must be resolved with
 * initPostDeserialization before it validates; a group arrives with its records, fields and enum
 * types in place. The fixtures build one record with a string, a number and an enumerated field,
 * which the writer tests reuse.
 */
package sba.common.dao.query;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class QueryModelTest {
  static final EnumValue RED = Friends.EnumValue_new("R", Messages.FIELD_OP_IN.getMessage());
  static final EnumValue BLUE = Friends.EnumValue_new("B", Messages.FIELD_OP_IN.getMessage());
  /**
   * COLOURS owns exactly these two instances; membership is checked by identity, as the test with
   * a second value of id R shows.
   */
  static final EnumType COLOURS = Friends.EnumType_getInstance(new EnumValue[] {RED, BLUE});
  /**
   * Length 5 for NAME and scale 2 for PRICE set the limits the validation tests probe.
   */
  static final StringField NAME = new StringField("name", Messages.FIELD_TYPE_STRING.getMessage(), 5);
  static final NumberField PRICE = new NumberField("price", Messages.FIELD_TYPE_NUMBER.getMessage(), 6, 2);
  static final EnumTypeField COLOUR = new EnumTypeField("colour", Messages.FIELD_TYPE_ENUM_TYPE.getMessage(), COLOURS);

  /**
   * Builds a fresh record named item each call, with its three fields kept in insertion order by
   * the LinkedHashMap.
   */
  static Record record() {
    Map fields = new LinkedHashMap();
    fields.put("name", new RecordField(NAME, false, false, null, null));
    fields.put("price", new RecordField(PRICE, false, false, null, null));
    fields.put("colour", new RecordField(COLOUR, false, false, null, null));
    return new Record("item", Messages.LOGICAL_OPERATOR_AND.getMessage(), false, fields, null, null);
  }

  /**
   * Serializes and deserializes through an in-memory byte stream, so the copy shares no objects
   * with the original.
   */
  static Object roundTrip(Object obj) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(obj);
    out.close();
    return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }

  @Test
  public void fieldsValidateLengthScaleClassAndEnumType() {
    assertNull(NAME.validate("abcde"));
    // Six characters exceed the length of 5, and a non-String is refused whatever its value.
    assertTrue(NAME.validate("abcdef").contains("Value too long"));
    assertTrue(NAME.validate(Integer.valueOf(1)).contains("Value must be an instance of: java.lang.String"));
    assertNull(PRICE.validate(new BigDecimal("12.34")));
    // Three decimals exceed the scale of 2, and a Double is refused as the wrong class.
    assertTrue(PRICE.validate(new BigDecimal("1.234")).contains("Value scale too long"));
    assertTrue(PRICE.validate(Double.valueOf(1)).contains("with the exception of"));
    assertNull(COLOUR.validate(RED));
    // Same id R as RED but not one of COLOURS' instances, so validation fails.
    EnumValue other = Friends.EnumValue_new("R", Messages.FIELD_OP_IN.getMessage());
    assertTrue(COLOUR.validate(other).contains("EnumValue does not belong to EnumType"));
    assertEquals("Texto", NAME.getType().getDescription().getMessage());
    assertTrue(NAME.toString(), NAME.toString().startsWith("sba.common.dao.query.StringField[id=name"));
  }

  @Test
  public void queryValidatesConditionsAndOrder() {
    Record record = record();
    // validate returns a message naming the problem, or null once the query is valid.
    assertEquals("Record is null", new Query(null, null, null, null, false).validate());
    SimpleCondition between = new SimpleCondition(false, PRICE, FieldOperator.BETWEEN, new Object[] {BigDecimal.ONE});
    Query query = new Query(record, new Field[] {NAME}, between, null, false);
    // BETWEEN with a single value is rejected on the value count.
    assertTrue(query.validate().startsWith("Illegal number of values for Operator"));
    // The query holds this same condition object, so changing its values changes what validate
    // sees; now the second value fails PRICE's scale.
    between.setValues(new Object[] {BigDecimal.ONE, new BigDecimal("0.001")});
    assertTrue(query.validate().contains("Value scale too long"));
    // An empty condition array is reported just like a missing one.
    query.setCondition(new CompositeCondition(false, LogicalOperator.AND, new Condition[0]));
    assertEquals("Conditions are null", query.validate());
    query.setCondition(null);
    query.setOrder(new FieldOrder[] {new FieldOrder(null, false)});
    assertEquals("Field is null", query.validate());
  }

  @Test
  public void queryTravelsByIdsAndIsResolvedAfterwards() throws Exception {
    Record record = record();
    Condition condition = new CompositeCondition(true, LogicalOperator.OR, new Condition[] {
        new SimpleCondition(false, NAME, FieldOperator.IS_NULL, null),
        new SimpleCondition(true, NAME, FieldOperator.EQUAL, new Object[] {"ab"}),
        new CompositeCondition(false, LogicalOperator.AND, new Condition[] {
            new SimpleCondition(false, PRICE, FieldOperator.BETWEEN,
                new Object[] {new BigDecimal("1.5"), new BigDecimal("9.25")}),
            new SimpleCondition(false, COLOUR, FieldOperator.IN, new Object[] {RED, BLUE})})});
    Query query = new Query(record, new Field[] {NAME, PRICE}, condition,
        new FieldOrder[] {new FieldOrder(PRICE, true)}, false);

    // Before resolution the copy answers with the ids of its record, fields and order.
    Query copy = (Query) roundTrip(query);
    assertEquals("item", Friends.Query_getRecordId(copy));
    assertArrayEquals(new String[] {"name", "price"}, Friends.Query_getFieldIds(copy));
    assertEquals("price", Friends.FieldOrder_getFieldId(copy.getOrder()[0]));
    // Resolving against the local record turns the ids back into the very field instances, as the
    // assertSame checks confirm.
    copy.initPostDeserialization(record);
    assertNull(copy.validate());

    CompositeCondition or = (CompositeCondition) copy.getCondition();
    assertTrue(or.isNegated());
    assertSame(LogicalOperator.OR, or.getOperator());
    SimpleCondition isNull = (SimpleCondition) or.getConditions()[0];
    assertSame(NAME, isNull.getField());
    assertSame(FieldOperator.IS_NULL, isNull.getOperator());
    // Operators deserialize to their shared constants, so comparing them by identity stays valid.
    assertSame(FieldOperator.IS_NULL, roundTrip(FieldOperator.IS_NULL));
    SimpleCondition equal = (SimpleCondition) or.getConditions()[1];
    assertTrue(equal.isNegated());
    assertArrayEquals(new Object[] {"ab"}, equal.getValues());
    CompositeCondition and = (CompositeCondition) or.getConditions()[2];
    SimpleCondition between = (SimpleCondition) and.getConditions()[0];
    assertSame(PRICE, between.getField());
    assertArrayEquals(new Object[] {new BigDecimal("1.5"), new BigDecimal("9.25")}, between.getValues());
    SimpleCondition in = (SimpleCondition) and.getConditions()[1];
    assertArrayEquals(new Object[] {RED, BLUE}, in.getValues());
    // Enum values resolve to the local RED instance, not to a copy.
    assertSame(RED, in.getValues()[0]);
  }

  @Test
  public void groupTravelsWithItsRecordsAndFields() throws Exception {
    Record record = record();
    // The subtype copies the item's field map and adds size, so both records share the same
    // RecordField objects for the first three fields.
    Map subFields = new LinkedHashMap(record.getRecordFields());
    subFields.put("size", new RecordField(new NumberField("size", Messages.FIELD_TYPE_NUMBER.getMessage(), 3, 0), false, false, null, null));
    Record sub = new Record("big", Messages.FIELD_OP_IN.getMessage(), false, subFields, record, null);
    // Linking the subtype back into its supertype makes a cycle that serialization has to
    // reproduce.
    Friends.Record_setSubtypes(record, new Record[] {sub});
    Map records = new LinkedHashMap();
    records.put("big", sub);
    records.put("item", record);
    // Only the child group holds records; root holds just the child group.
    Group child = Friends.Group_new("child", Messages.FIELD_OP_IN.getMessage(), null, records);
    Group root = Friends.Group_new("root", Messages.FIELD_OP_EQUAL.getMessage(), new Group[] {child}, null);

    Group copy = (Group) roundTrip(root);
    assertEquals("root", copy.getId());
    assertEquals("igual a", copy.getDescription().getMessage());
    // root itself has no records, yet getRecord finds item through its child group.
    assertNull(copy.getRecords());
    Record item = copy.getRecord("item");
    assertEquals("y", item.getDescription().toString());
    assertEquals(3, item.getRecordFields().size());
    StringField name = (StringField) item.getField("name");
    assertEquals(5, name.getLength());
    assertEquals(2, item.getField("price").getScale());
    EnumValue[] values = item.getField("colour").getEnumType().getValues();
    assertEquals("B", values[1].getId());
    // supertype and subtypes refer to each other and arrive so
    Record big = copy.getRecord("big");
    assertSame(item, big.getSupertype());
    assertSame(big, item.getSubtypes()[0]);
    // Shared objects arrive shared because one stream deserializes the whole graph.
    assertSame(item.getField("name"), big.getField("name"));
  }
}

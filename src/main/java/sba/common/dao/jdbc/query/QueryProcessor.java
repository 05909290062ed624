/*
 * Reads the query catalog from query.xml once, in the static initializer, using a SAX handler that
 * keeps a stack of group, record and field nodes and builds records with their nested subtypes and
 * typed fields; a parse failure is kept and rethrown. getQueryResult binds a query to a catalog
 * record and builds a parameterised SELECT from the record's FROM and WHERE, the query's condition
 * and its order. For polymorphic queries over more than one concrete type, it also reads the
 * discriminator column and gives each type a map of field positions. The statement runs on the
 * first connection id found going up the supertype chain, or on the default connection, and the
 * returned QueryResult reads rows lazily through the iterator.
 */
package sba.common.dao.jdbc.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.jdbc.JdbcUtil;
import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.dao.query.BooleanField;
import sba.common.dao.query.CompositeCondition;
import sba.common.dao.query.Condition;
import sba.common.dao.query.DateField;
import sba.common.dao.query.DateTimeField;
import sba.common.dao.query.EnumClassException;
import sba.common.dao.query.EnumTypeField;
import sba.common.dao.query.Field;
import sba.common.dao.query.FieldOperator;
import sba.common.dao.query.FieldOrder;
import sba.common.dao.query.Friends;
import sba.common.dao.query.Group;
import sba.common.dao.query.LogicalOperator;
import sba.common.dao.query.NumberField;
import sba.common.dao.query.PolymorphicRecord;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.dao.query.Record;
import sba.common.dao.query.RecordField;
import sba.common.dao.query.SimpleCondition;
import sba.common.dao.query.StringField;
import sba.common.dao.query.TimeField;
import sba.common.dao.query.TimestampField;
import sba.common.exc.SystemException;
import sba.common.resource.JdbcConnectionRef;
import sba.common.resource.ServiceContext;
import sba.common.util.Message;
import sba.common.util.MessageFactory;
import sba.common.util.StrongReferences;
import sba.common.xml.SimpleHandler;
import sba.common.xml.XmlException;
import sba.common.xml.XmlParser;

/**
 * The query catalog, read once from the resource <code>query.xml</code> (DTD <code>query.dtd</code>
 * beside this class), and the execution of queries over its records through JDBC.
 */
public final class QueryProcessor
{
	/**
	 * The catalog's top group, or null when there is no query.xml.
	 */
	public static Group getGroup()
	{
		if (sm_startupException != null) {
			throw sm_startupException;
		}
		return sm_group;
	}

	/**
	 * Resolves the query against the catalog (a query that travelled holds ids only), validates
	 * it and runs it on the record's connection.
	 *
	 * @throws IllegalArgumentException if the query is invalid or names no record or field of the
	 *         catalog.
	 */
	public static QueryResult getQueryResult(Query query) throws DaoException
	{
		Group group = getGroup();
		// When the catalog is missing (null group), every query ends up as "Unknown Record".
		Record record = (group == null)
				? null : group.getRecord(Friends.Query_getRecordId(query));
		if (record == null) {
			throw new IllegalArgumentException("Unknown Record");
		}
		// The record is bound to the query before validate(), so the query is checked against the
		// catalog's own record objects.
		query.setRecord(record);
		query.initPostDeserialization(record);
		String msg = query.validate();
		if (msg != null) {
			throw new IllegalArgumentException(msg);
		}
		boolean polymorphic = query.isPolymorphic() && (record.getSubtypes() != null);

		// The record and, for a polymorphic query, its subtypes; their fields by id.
		List records = new ArrayList();
		addRecords(records, record, polymorphic);
		Map recordFields = new HashMap();
		List allFields = new ArrayList();
		for (int i = 0;  i < records.size();  ++i) {
			Iterator iterator = ((Record)records.get(i)).getRecordFields().values().iterator();
			while (iterator.hasNext()) {
				RecordField recordField = (RecordField)iterator.next();
				// put replaces any earlier entry, so for an id shared by a supertype and a subtype
				// the map keeps the last definition seen. allFields gets a Field only the first
				// time its id appears, in collection order: the record first, then its subtypes
				// depth first.
				if (recordFields.put(recordField.getField().getId(), recordField) == null) {
					allFields.add(recordField.getField());
				}
			}
		}
		String[] fieldIds = Friends.Query_getFieldIds(query);
		Field[] fields;
		// With no field ids, every collected field is selected. With ids, each one must be in the
		// map, or getRecordField throws IllegalArgumentException.
		if (fieldIds == null) {
			fields = (Field[])allFields.toArray(new Field[allFields.size()]);
		} else {
			fields = new Field[fieldIds.length];
			for (int i = 0;  i < fields.length;  ++i) {
				fields[i] = getRecordField(recordFields, fieldIds[i]).getField();
			}
		}

		JdbcRecord jdbcRecord = (JdbcRecord)record;
		JdbcRecordField discriminator = jdbcRecord.getSubtypeDiscriminator();
		StringBuffer sql = new StringBuffer("SELECT ");
		for (int i = 0;  i < fields.length;  ++i) {
			// Each field is emitted as its SQL expression; for example, fields a and b give
			// "SELECT exprA, exprB".
			sql.append((i == 0) ? "" : ", ").append(getSqlExpr(recordFields, fields[i].getId()));
		}
		PolymorphicRecord[] types = null;
		RowMapper mapper = null;
		Record single = record;
		if (polymorphic) {
			// The discriminator is read as one more column when the query does not select it.
			Field[] columns = fields;
			// columns is the row layout the polymorphic mapper reads: the selected fields, with
			// the discriminator added last only when the query does not already select it.
			if (!Arrays.asList(fields).contains(discriminator.getField())) {
				columns = new Field[fields.length + 1];
				System.arraycopy(fields, 0, columns, 0, fields.length);
				columns[fields.length] = discriminator.getField();
				sql.append(", ").append(discriminator.getSqlExpr());
			}
			List typeList = new ArrayList();
			Map typesBySubtypeId = new HashMap();
			for (int i = 0;  i < records.size();  ++i) {
				JdbcRecord type = (JdbcRecord)records.get(i);
				// Abstract records have no rows of their own, so they get no type entry and no
				// subtype id mapping.
				if (type.isAbstract()) {
					continue;
				}
				short[] indexes = new short[fields.length];
				short count = 0;
				boolean leading = true;
				// indexes holds, in order, the positions of the selected fields this type has.
				// leading stays true only while each position equals the number found so far.
				// Example: fields [a,b,c] and a type with a and b give [0,1], leading, so the
				// index array is null; a type with a and c gives [0,2], so the array is kept.
				for (short j = 0;  j < fields.length;  ++j) {
					if (type.getRecordFields().containsKey(fields[j].getId())) {
						leading &= (count == j);
						indexes[count++] = j;
					}
				}
				short[] typeIndexes = new short[count];
				System.arraycopy(indexes, 0, typeIndexes, 0, count);
				PolymorphicRecord polymorphicRecord = new PolymorphicRecord(
						(short)typeList.size(), type, count, leading ? null : typeIndexes);
				typeList.add(polymorphicRecord);
				typesBySubtypeId.put(type.getSubtypeId(), polymorphicRecord);
			}
			// With exactly one concrete type the query is read as that single record through the
			// plain mapper, and no type table is built here.
			if (typeList.size() == 1) {
				single = ((PolymorphicRecord)typeList.get(0)).m_record;
			} else {
				types = (PolymorphicRecord[])typeList.toArray(new PolymorphicRecord[typeList.size()]);
				mapper = new PolymorphicRowMapper(columns, discriminator.getField(), typesBySubtypeId);
			}
		}
		// QueryResult reads a result of one concrete record type without the record index,
		// with all the selected fields in order, as RecordRowMapper writes them.
		if (mapper == null) {
			// A single concrete type gets index 0, all selected fields and no index map.
			types = new PolymorphicRecord[] {
				new PolymorphicRecord((short)0, single, (short)fields.length, null)};
			mapper = new RecordRowMapper(fields);
		}

		// FROM always comes from the queried record, also when subtypes are included.
		sql.append(" FROM ").append(jdbcRecord.getFrom());
		List params = new ArrayList();
		List clauses = new ArrayList();
		// Parameters are positional, so each clause's values are added in the same order as the
		// clauses: the record's WHERE, then the discriminator, then the condition.
		if (jdbcRecord.getWhere() != null) {
			clauses.add(jdbcRecord.getWhere());
			String[] recordParams = jdbcRecord.getParams();
			for (int i = 0;  (recordParams != null) && (i < recordParams.length);  ++i) {
				params.add(recordParams[i]);
			}
		}
		// A query on a subtype alone, or a polymorphic one of one concrete subtype, reads only its rows.
		JdbcRecord subtype = (types.length == 1) ? (JdbcRecord)types[0].m_record : null;
		// A single type without a subtype id adds no discriminator filter. The discriminator value
		// itself is bound as a parameter.
		if ((subtype != null) && (subtype.getSubtypeId() != null)) {
			clauses.add(discriminator.getSqlExpr() + " = ?");
			params.add(subtype.getSubtypeId());
		}
		if (query.getCondition() != null) {
			StringBuffer condition = new StringBuffer();
			appendCondition(condition, params, recordFields, query.getCondition());
			clauses.add(condition.toString());
		}
		for (int i = 0;  i < clauses.size();  ++i) {
			// Every clause is wrapped in parentheses before the ANDs, so an OR inside a clause
			// cannot widen the others; two clauses give " WHERE (w) AND (c)".
			sql.append((i == 0) ? " WHERE (" : " AND (").append(clauses.get(i)).append(')');
		}
		FieldOrder[] order = query.getOrder();
		for (int i = 0;  (order != null) && (i < order.length);  ++i) {
			// Each order field id must be in the map. " DESC" is added only for descending
			// entries.
			sql.append((i == 0) ? " ORDER BY " : ", ")
					.append(getSqlExpr(recordFields, Friends.FieldOrder_getFieldId(order[i])))
					.append(order[i].isDescending() ? " DESC" : "");
		}

		// Subtypes keep their supertype's connection.
		Record connRecord = record;
		// Walks up the supertypes until a record names a connection. If none does, connectionId
		// stays null and the context's default connection is used.
		while ((((JdbcRecord)connRecord).getConnectionId() == null)
				&& (connRecord.getSupertype() != null)) {
			connRecord = connRecord.getSupertype();
		}
		String connectionId = ((JdbcRecord)connRecord).getConnectionId();
		ServiceContext ctx = ServiceContext.getInstance();
		JdbcConnectionRef connRef = (connectionId == null)
				? ctx.getJdbcConnectionRef() : ctx.getJdbcConnectionRef(connectionId);
		// The parameters go as an array in placeholder order, and the mapper shapes each row for
		// QueryResult.
		DataIterator itr = StatementProcessor.select(
				connRef, sql.toString(), params.toArray(), mapper);
		// No rows are read here; the iterator fetches them when the result is consumed.
		return Friends.QueryResult_new(fields, types, itr);
	}


	private QueryProcessor()
	{
	}


	/**
	 * Adds the record and, when asked, its subtypes at every depth.
	 */
	private static void addRecords(List records, Record record, boolean subtypes)
	{
		// Pre-order and depth first: a record always comes before its subtypes. With subtypes
		// false, only the record is added.
		records.add(record);
		Record[] recordSubtypes = record.getSubtypes();
		for (int i = 0;  subtypes && (recordSubtypes != null) && (i < recordSubtypes.length);  ++i) {
			addRecords(records, recordSubtypes[i], true);
		}
	}

	/**
	 * Selection, order and condition fields all pass through here, so an unknown id in any of them
	 * fails with IllegalArgumentException.
	 */
	private static RecordField getRecordField(Map recordFields, String fieldId)
	{
		RecordField recordField = (RecordField)recordFields.get(fieldId);
		if (recordField == null) {
			throw new IllegalArgumentException("Unknown Field: " + fieldId);
		}
		return recordField;
	}

	private static String getSqlExpr(Map recordFields, String fieldId)
	{
		// The cast holds because newRecordField only builds JdbcRecordField instances.
		return ((JdbcRecordField)getRecordField(recordFields, fieldId)).getSqlExpr();
	}

	/**
	 * Writes the condition as SQL, its values as parameters; text searches become LIKE with the
	 * wildcards of the value escaped.
	 */
	private static void appendCondition(StringBuffer sql, List params, Map recordFields,
			Condition condition)
	{
		// Each condition is wrapped in its own parentheses, so nesting keeps its grouping: AND of
		// a with OR(b,c) gives "((a) AND ((b) OR (c)))".
		sql.append(condition.isNegated() ? "NOT (" : "(");
		if (condition instanceof CompositeCondition) {
			CompositeCondition composite = (CompositeCondition)condition;
			Condition[] conditions = composite.getConditions();
			for (int i = 0;  i < conditions.length;  ++i) {
				if (i != 0) {
					// Any operator other than AND is written as OR.
					sql.append((composite.getOperator() == LogicalOperator.AND) ? " AND " : " OR ");
				}
				appendCondition(sql, params, recordFields, conditions[i]);
			}
		} else {
			SimpleCondition simple = (SimpleCondition)condition;
			Field field = simple.getField();
			FieldOperator operator = simple.getOperator();
			Object[] values = simple.getValues();
			sql.append(getSqlExpr(recordFields, field.getId()));
			if (operator == FieldOperator.IS_NULL) {
				sql.append(" IS NULL");
			} else if (operator == FieldOperator.BETWEEN) {
				// The two values are bound in order by the loop at the end.
				sql.append(" BETWEEN ? AND ?");
			} else if (operator == FieldOperator.IN) {
				// Writes one placeholder per value; three values give " IN (?, ?, ?)".
				sql.append(" IN (?");
				for (int i = 1;  i < values.length;  ++i) {
					sql.append(", ?");
				}
				sql.append(')');
			} else if ((operator == FieldOperator.CONTAINS)
					|| (operator == FieldOperator.STARTS_WITH)
					|| (operator == FieldOperator.ENDS_WITH)) {
				// Both the pattern and the escape string are bound as parameters. A character is
				// escaped when it is either wildcard or equals the first character of
				// WILDCARD_ESCAPE. For example, CONTAINS on "x" + WILDCARD_ANY_CHAR gives ANY, x,
				// ESC, that wildcard, ANY.
				sql.append(" LIKE ? ESCAPE ?");
				StringBuffer pattern = new StringBuffer();
				if (operator != FieldOperator.STARTS_WITH) {
					pattern.append(JdbcUtil.WILDCARD_ANY_STRING);
				}
				String value = (String)values[0];
				for (int i = 0;  i < value.length();  ++i) {
					char ch = value.charAt(i);
					if ((ch == JdbcUtil.WILDCARD_ANY_STRING) || (ch == JdbcUtil.WILDCARD_ANY_CHAR)
							|| (JdbcUtil.WILDCARD_ESCAPE.indexOf(ch) == 0)) {
						pattern.append(JdbcUtil.WILDCARD_ESCAPE);
					}
					pattern.append(ch);
				}
				if (operator != FieldOperator.ENDS_WITH) {
					pattern.append(JdbcUtil.WILDCARD_ANY_STRING);
				}
				params.add(pattern.toString());
				params.add(JdbcUtil.WILDCARD_ESCAPE);
				// Clearing values keeps the loop below from binding the raw search text a second
				// time.
				values = null;
			} else {
				// The other operators' ids are their SQL: =, !=, <, <=, >, >=
				sql.append(' ').append(operator.toPlainJavaObject()).append(" ?");
			}
			for (int i = 0;  (values != null) && (i < values.length);  ++i) {
				// Each value is converted by its field and bound in the order of its placeholders.
				params.add(Friends.Field_toJdbcValue(field, values[i]));
			}
		}
		sql.append(')');
	}


	/*****************************************************
	 * The catalog
	 *****************************************************/
	private static final String RESOURCE_NAME = "query.xml";
	private static final String DTD_RESOURCE_NAME = "query.dtd";
	private static final String DTD_SYSTEM_ID = "file:/" + DTD_RESOURCE_NAME;

	/**
	 * Both fields are assigned exactly once, in the static initializer.
	 */
	private static final Group sm_group;
	private static final SystemException sm_startupException;

	/**
	 * A group, record or field being read.
	 */
	private static final class Node
	{
		Node(String tag)
		{
			m_tag = tag;
		}

		/**
		 * m_values holds the text of simple child elements by tag. The LinkedHashMaps keep
		 * document order, and m_record is filled by buildRecord when first needed.
		 */
		final String m_tag;
		final Map m_values = new HashMap();
		final List m_params = new ArrayList();
		final Map m_fields = new LinkedHashMap();
		final List m_groups = new ArrayList();
		final Map m_records = new LinkedHashMap();
		final List m_subtypes = new ArrayList();
		JdbcRecord m_record;
	}

	/**
	 * Group, record and field elements push a Node; every other element's trimmed text goes into
	 * the top node, or the bundle name or a param.
	 */
	private static final class Handler extends SimpleHandler
	{
		Handler()
		{
			super(DTD_SYSTEM_ID, QueryProcessor.class, DTD_RESOURCE_NAME, ELEMENTS);
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes)
		{
			super.startElement(uri, localName, qName, attributes);
			if (qName.equals(GROUP) || qName.equals(RECORD) || qName.equals(FIELD)) {
				// A subtype is built on its supertype, whose own elements are all read by now.
				if (qName.equals(RECORD) && !m_stack.isEmpty() && top().m_tag.equals(RECORD)) {
					// Building the supertype here means the subtype can read parent.m_record later
					// in buildRecord.
					buildRecord(m_stack.size() - 1);
				}
				m_stack.add(new Node(qName));
			}
		}

		protected void handleElement(String qName, String text) throws SAXException
		{
			text = text.trim();
			if (qName.equals(BUNDLE)) {
				m_bundle = text;
			} else if (qName.equals(PARAM)) {
				top().m_params.add(text);
			} else if (qName.equals(FIELD)) {
				// The field's node is popped first, so top() is the enclosing node. A repeated id
				// replaces the earlier field but keeps its original position.
				Node node = pop();
				JdbcRecordField recordField = newRecordField(node);
				top().m_fields.put(recordField.getField().getId(), recordField);
			} else if (qName.equals(RECORD)) {
				Node node = top();
				// Returns the record that was already built if a subtype started inside it.
				// Subtypes are attached only here, once all of them have closed.
				JdbcRecord record = buildRecord(m_stack.size() - 1);
				if (!node.m_subtypes.isEmpty()) {
					Friends.Record_setSubtypes(record, (Record[])node.m_subtypes.toArray(
							new Record[node.m_subtypes.size()]));
				}
				pop();
				// After the pop, the top node is the parent; a parent record collects this record
				// as a subtype, in document order.
				if (top().m_tag.equals(RECORD)) {
					top().m_subtypes.add(record);
				}
				// Every record, subtypes too, is listed by its group.
				int i = m_stack.size() - 1;
				// Walks down the stack to the nearest enclosing group. A subtype two levels deep
				// is listed in the same group as its top record.
				while (!((Node)m_stack.get(i)).m_tag.equals(GROUP)) {
					--i;
				}
				((Node)m_stack.get(i)).m_records.put(record.getId(), record);
			} else if (qName.equals(GROUP)) {
				Node node = pop();
				Group group = Friends.Group_new(getString(node, ID),
						getMessage(getString(node, DESCRIPTION)),
						node.m_groups.isEmpty() ? null
								: (Group[])node.m_groups.toArray(new Group[node.m_groups.size()]),
						node.m_records.isEmpty() ? null : node.m_records);
				// A group that closes with an empty stack is the top group. Empty group or record
				// lists are passed as null.
				if (m_stack.isEmpty()) {
					m_group = group;
				} else {
					top().m_groups.add(group);
				}
			} else {
				top().m_values.put(qName, text);
			}
		}

		private Node top()
		{
			return (Node)m_stack.get(m_stack.size() - 1);
		}

		private Node pop()
		{
			return (Node)m_stack.remove(m_stack.size() - 1);
		}

		private JdbcRecord buildRecord(int index)
		{
			Node node = (Node)m_stack.get(index);
			if (node.m_record == null) {
				// Assumes every record has a parent node on the stack, either a group or a record.
				Node parent = (Node)m_stack.get(index - 1);
				JdbcRecord supertype = parent.m_tag.equals(RECORD) ? parent.m_record : null;
				// The discriminator id is looked up among this record's own fields read so far; an
				// unknown id gives null.
				String discriminatorId = getString(node, DISCRIMINATOR);
				// Boolean.valueOf gives false for a missing "abstract" and for any text other than
				// "true" in any case.
				node.m_record = new JdbcRecord(getString(node, ID),
						getMessage(getString(node, DESCRIPTION)),
						Boolean.valueOf(getString(node, ABSTRACT)).booleanValue(),
						node.m_fields, supertype, null, getString(node, CONNECTION_ID),
						getString(node, FROM), getString(node, WHERE),
						(String[])node.m_params.toArray(new String[node.m_params.size()]),
						getString(node, SUBTYPE_ID),
						(discriminatorId == null) ? null
								: (JdbcRecordField)node.m_fields.get(discriminatorId),
						null);
			}
			return node.m_record;
		}

		private JdbcRecordField newRecordField(Node node) throws SAXException
		{
			String id = getString(node, ID);
			Message description = getMessage(getString(node, DESCRIPTION));
			String type = getString(node, TYPE);
			Field field;
			try {
				if (type.equals("string")) {
					// A missing length or scale becomes 0 through getInt.
					field = new StringField(id, description, getInt(node, LENGTH));
				} else if (type.equals("number")) {
					field = new NumberField(id, description, getInt(node, LENGTH), getInt(node, SCALE));
				} else if (type.equals("date")) {
					field = new DateField(id, description);
				} else if (type.equals("time")) {
					field = new TimeField(id, description);
				} else if (type.equals("date-time")) {
					field = new DateTimeField(id, description);
				} else if (type.equals("timestamp")) {
					field = new TimestampField(id, description);
				} else if (type.equals("boolean")) {
					field = new BooleanField(id, description);
				} else if (type.equals("enum")) {
					field = new EnumTypeField(id, description,
							Friends.EnumType_getInstance(getString(node, ENUM_CLASS)));
				} else {
					throw new SAXParseException("Tipo de campo no soportado: " + type,
							getDocumentLocator());
				}
			} catch (NumberFormatException exc) {
				// A non-numeric length or scale is reported as a parse error at the current
				// location.
				throw new SAXParseException(exc.toString(), getDocumentLocator(), exc);
			} catch (EnumClassException exc) {
				throw new SAXParseException(exc.getMessage(), getDocumentLocator(), exc);
			}
			// selection-required and condition-required are false when absent.
			return new JdbcRecordField(field,
					Boolean.valueOf(getString(node, SELECTION_REQUIRED)).booleanValue(),
					Boolean.valueOf(getString(node, CONDITION_REQUIRED)).booleanValue(),
					null, null, getString(node, SQL));
		}

		private static String getString(Node node, String tag)
		{
			return (String)node.m_values.get(tag);
		}

		private static int getInt(Node node, String tag)
		{
			String value = getString(node, tag);
			// Returns 0 when the element is absent. Text that is not a number throws
			// NumberFormatException, which newRecordField catches.
			return (value == null) ? 0 : Integer.parseInt(value);
		}

		/**
		 * The descriptions are keys of the catalog's bundle.
		 */
		private Message getMessage(String key)
		{
			// The bundle name current at this call is copied, so a description uses the bundle
			// element read before it.
			final String bundle = m_bundle;
			return new MessageFactory(key) {
				protected String getBundleName()
				{
					return bundle;
				}
			}.getMessage();
		}

		private final List m_stack = new ArrayList();
		private String m_bundle;
		private Group m_group;

		private static final String BUNDLE = "bundle";
		private static final String GROUP = "group";
		private static final String RECORD = "record";
		private static final String FIELD = "field";
		private static final String ID = "id";
		private static final String DESCRIPTION = "description";
		private static final String ABSTRACT = "abstract";
		private static final String CONNECTION_ID = "connection-id";
		private static final String FROM = "from";
		private static final String WHERE = "where";
		private static final String PARAM = "param";
		private static final String SUBTYPE_ID = "subtype-id";
		private static final String DISCRIMINATOR = "discriminator";
		private static final String TYPE = "type";
		private static final String LENGTH = "length";
		private static final String SCALE = "scale";
		private static final String ENUM_CLASS = "enum-class";
		private static final String SELECTION_REQUIRED = "selection-required";
		private static final String CONDITION_REQUIRED = "condition-required";
		private static final String SQL = "sql";

		private static final String[] ELEMENTS = {
			BUNDLE, GROUP, RECORD, FIELD, ID, DESCRIPTION, ABSTRACT, CONNECTION_ID, FROM, WHERE,
			PARAM, SUBTYPE_ID, DISCRIMINATOR, TYPE, LENGTH, SCALE, ENUM_CLASS, SELECTION_REQUIRED,
			CONDITION_REQUIRED, SQL
		};
	}

	/**
	 * A parse failure is kept and thrown again by every call, as DaoFactory and ServiceFactory do.
	 */
	static
	{
		Handler handler = new Handler();
		SystemException startupException = null;
		try {
			XmlParser.parse(handler, RESOURCE_NAME, null);
		} catch (XmlException exc) {
			startupException = new SystemException(exc);
		} finally {
			// Assigning in finally gives both finals a value on every path. After a caught parse
			// failure, getGroup throws before sm_group is ever returned.
			sm_startupException = startupException;
			sm_group = handler.m_group;
			StrongReferences.add(QueryProcessor.class);
		}
	}
}

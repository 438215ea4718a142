/*
 * Turns a Mongo-style JSON filter into a tree of filter items, then renders that tree as a
 * PostgreSQL condition with positional "?" binds. processMangoFilterString parses the JSON and
 * hands it to processMangoFilter, which makes a logical node for $or, $and and $not and one
 * comparison for each field operator. A pass over the comparisons then rewrites the date operators
 * ($inDay, $afterDay, $before, $after) into raw SQL items. mongoFilterToString walks the finished
 * tree through filterItemToString. Because each node appends its child binds in the same order as
 * its child SQL, the bind list stays aligned with the "?" placeholders.
 */
package upm.smsplatform.mobius.commons.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MongoFilter {
    /**
     * Shared by toJsonNode in the comparison and logical items to create JSON object nodes.
     */
    static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The type codes drive the switches in mongoFilterMap and filterItemToString, which cast on
     * them, so each subclass must pass the code that matches its own class.
     */
    public static final int FilterTypeMangoRaw = -1;
    public static final int FilterTypeLogical = 1;
    public static final int FilterTypeComparison = 2;

    public static final String before = "$before";
    public static final String after = "$after";

    /**
     * The %d is filled with the comparison value, so a value of 3 under $inDay gives "now() +
     * interval '3 days'".
     */
    static final Map<String, String> dateIntervalMap = new HashMap<>();

    static {
        dateIntervalMap.put("$inDay", "now() + interval '%d days'");
        dateIntervalMap.put("$afterDay", "now() - interval '%d days'");
    }

    public interface MongoFilterItem {
        int getType();

        JsonNode toJsonNode();
        String toJsonString();
    }

    /**
     * Holds the type code for every item. MongoRaw does not override toJsonNode, so calling
     * toJsonNode or toJsonString on a raw item throws UnsupportedOperationException.
     */
    public static abstract class FilterItem implements MongoFilterItem {
        final int type;

        protected FilterItem(int type) {
            this.type = type;
        }

        @Override
        public int getType() {
            return type;
        }

        public String toString() {
            return "FilterItem{" +
                    "type=" + type +
                    '}';
        }

        /**
         * A serialization failure is rethrown unchecked, so callers get no checked exception.
         */
        public String toJsonString() {
            try {
                JsonNode json = toJsonNode();
                return new ObjectMapper().writeValueAsString(json);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public JsonNode toJsonNode() {
            throw new UnsupportedOperationException();
        }
    }

    public static class FilterComparison extends FilterItem {
        private final String name;
        private final String operator;
        private final Object value;

        public FilterComparison(String name, String operator, Object value) {
            super(FilterTypeComparison);
            this.name = name;
            this.operator = operator;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getOperator() {
            return operator;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "FilterComparison{" +
                    "name='" + name + '\'' +
                    ", operator='" + operator + '\'' +
                    ", value=" + value +
                    ", type=" + type +
                    '}';
        }

        /**
         * $eq collapses to the short form {name: value}, and any other operator nests as {name:
         * {operator: value}}. For example, ("age", "$gt", 5) gives {"age":{"$gt":5}}.
         */
        @Override
        public JsonNode toJsonNode() {
            ObjectNode json = mapper.createObjectNode();
            if ("$eq".equals(operator)) {
                json.putPOJO(name, value);
            } else {
                ObjectNode operatorJson = mapper.createObjectNode();
                operatorJson.putPOJO(operator, value);
                json.set(name, operatorJson);
            }

            return json;
        }
    }

    public static class FilterLogical extends FilterItem {
        private final String operator;
        private final List<MongoFilterItem> items;

        public FilterLogical(String operator, List<MongoFilterItem> items) {
            super(FilterTypeLogical);
            this.operator = operator;
            this.items = items;
        }

        public String getOperator() {
            return operator;
        }

        public List<MongoFilterItem> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return "FilterLogical{" +
                    "operator='" + operator + '\'' +
                    ", items=" + items +
                    ", type=" + type +
                    '}';
        }

        /**
         * Produces {operator: [child, ...]} in item order. It throws if any child, at any depth,
         * is a MongoRaw.
         */
        @Override
        public JsonNode toJsonNode() {
            ObjectNode json = mapper.createObjectNode();
            ArrayNode array = json.putArray(operator);

            for (MongoFilterItem item: items) {
                array.add(item.toJsonNode());
            }

            return json;
        }
    }

    /**
     * The text is emitted verbatim, wrapped in parentheses, by filterItemToString. Its binds are
     * appended in array order, so the number of "?" in the text has to match the number of binds.
     */
    public static class MongoRaw extends FilterItem {

        String text;
        Object[] binds;

        public MongoRaw() {
            super(FilterTypeMangoRaw);
        }

        public String getText() {
            return text;
        }

        public Object[] getBinds() {
            return binds;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setBinds(Object[] binds) {
            this.binds = binds;
        }

        @Override
        public String toString() {
            return "MongoRaw{" +
                    "text='" + text + '\'' +
                    ", binds=" + Arrays.toString(binds) +
                    ", type=" + type +
                    '}';
        }
    }

    public static class MongoFilterException extends Exception {

        public MongoFilterException(String message) {
            super(message);
        }

        public MongoFilterException(Exception cause) {
            super(cause);
        }

        public MongoFilterException(String message, Exception cause) {
            super(message, cause);
        }
    }

    public interface MongoFilterItemHandler {
        MongoFilterItem handle(MongoFilterItem o);
    }

    /**
     * Builds a new tree rather than changing the input. Logical nodes are copied with their
     * children mapped recursively, and every other item is passed to the handler. The handler may
     * return any item type, including a logical node, and the result takes the leaf's place.
     */
    public static MongoFilterItem mongoFilterMap(MongoFilterItem filter, MongoFilterItemHandler handler) {
        switch (filter.getType()) {
            case FilterTypeLogical: {
                var items = new ArrayList<MongoFilterItem>();
                var filterLogical = (MongoFilter.FilterLogical) filter;

                for (var fi : filterLogical.getItems()) {
                    items.add(MongoFilter.mongoFilterMap(fi, handler));
                }

                return new MongoFilter.FilterLogical(filterLogical.getOperator(), items);
            }

            default:
                // handle FilterTypeMangoRaw and FilterTypeComparison
                return handler.handle(filter);
        }
    }

    /**
     * Applies the handler only to comparisons, so raw items pass through unchanged.
     */
    public static MongoFilterItem mongoFilterMapComparison(MongoFilterItem filter, MongoFilterItemHandler handler) {
        return MongoFilter.mongoFilterMap(filter, item -> {
            if (item.getType() == MongoFilter.FilterTypeComparison) {
                return handler.handle(item);
            }

            return item;
        });
    }

    /**
     * Each key of the input object becomes one or more items. A single resulting item is returned
     * as is; two or more, or none, are wrapped in an implicit $and. An empty input object
     * therefore yields an $and with no items.
     */
    public static MongoFilterItem processMangoFilter(JsonNode input, Map<String, String> columnMap) throws MongoFilterException {
        var result = new ArrayList<MongoFilterItem>();
        Iterator<Map.Entry<String, JsonNode>> fieldsIterator = input.fields();

        while (fieldsIterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = fieldsIterator.next();
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            // A logical key accepts either an array of objects or a single object. Any element
            // that is not an object fails.
            if (key.equals("$or") || key.equals("$and") || key.equals("$not")) {
                var items = new ArrayList<MongoFilterItem>();
                var values = new ArrayList<JsonNode>();

                if (value.isArray()) {
                    for (var node : value) {
                        values.add(node);
                    }
                } else {
                    values.add(value);
                }

                for (var v : values) {
                    if (v.isObject()) {
                        MongoFilterItem fi = processMangoFilter(v, columnMap);
                        items.add(fi);
                    } else {
                        throw new MongoFilterException("invalid expression");
                    }
                }

                // Reached when a logical key holds an empty array.
                if (items.isEmpty()) {
                    throw new MongoFilterException("empty logical expression");
                }

                result.add(new FilterLogical(key, items));
            } else {
                // A key found in columnMap is replaced by its mapped name without quoting.
                // Otherwise, a key containing ", (, ) or * is quoted with its inner quotes
                // doubled, so a"b becomes "a""b". Since that result contains a quote, pgEscapeName
                // later passes it through untouched.
                if (columnMap != null && columnMap.containsKey(key)) {
                    key = columnMap.get(key);
                } else if (StringUtils.containsAny(key, "\"()*")) {
                    key = quoteIdentifier(key);
                }

                if (value.isObject()) {
                    // Each operator of the object is one comparison, e.g. a lower and an upper bound.
                    if (value.isEmpty()) {
                        throw new MongoFilterException("invalid expression");
                    }
                    Iterator<Map.Entry<String, JsonNode>> fkvIterator = value.fields();
                    while (fkvIterator.hasNext()) {
                        var kv = fkvIterator.next();
                        result.add(new FilterComparison(key, kv.getKey(), convertJsonNodeToValue(kv.getValue())));
                    }
                } else {
                    // A bare value means equality. A JSON null converts to null, which renders as
                    // "is null".
                    result.add(new FilterComparison(key, "$eq", convertJsonNodeToValue(value)));
                }
            }
        }

        // An item holds when there is exactly one key; otherwise the implicit $and keeps the keys
        // in field order.
        if (result.size() == 1) {
            return result.get(0);
        } else {
            return new FilterLogical("$and", result);
        }
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Text, boolean, double or float, int and long nodes map to String, Boolean, Double, Integer
     * and Long. Arrays convert element by element. Any other node, including JSON null, objects
     * and other numeric node kinds, becomes null.
     */
    private static Object convertJsonNodeToValue(JsonNode node) {
        if (node.isTextual()) {
            return node.asText();
        } else if (node.isBoolean()) {
            return node.asBoolean();
        } else if (node.isDouble() || node.isFloat()) {
            return node.asDouble();
        } else if (node.isInt()) {
            return node.asInt();
        } else if (node.isLong()) {
            return node.asLong();
        } else if (node.isArray()) {
            var value = new ArrayList<>();
            for (var i : node) {
                value.add(convertJsonNodeToValue(i));
            }
            return value;
        } else {
            return null;
        }
    }

    /**
     * This is the JSON-string entry point. After building the tree, it rewrites date operators in
     * comparisons and leaves all other comparisons for the SQL formatter.
     */
    public static MongoFilterItem processMangoFilterString(String filter, Map<String, String> columnMap) throws MongoFilterException {
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode rootNode = mapper.readTree(filter);
            var filterItems = MongoFilter.processMangoFilter(rootNode, columnMap);
            return MongoFilter.mongoFilterMapComparison(filterItems, i -> {
                MongoFilter.FilterComparison item = (MongoFilter.FilterComparison) i;
                // $inDay and $afterDay become two raw items that compare the day and month of the
                // column with those of the shifted date, joined by $and. The year is not compared.
                // A value that %d cannot format, such as a string or a double, throws
                // IllegalFormatConversionException here.
                if (dateIntervalMap.get(item.getOperator()) != null) {
                    String interval = String.format(dateIntervalMap.get(item.getOperator()), item.getValue());
                    MongoRaw dayFilter = new MongoRaw() {{
                        setText(String.format("date_part('day', %s) = date_part('day', %s)", PGFormatterSql.pgEscapeName(item.getName()), interval));
                        setBinds(new Object[]{});
                    }};
                    MongoRaw monthFilter = new MongoRaw() {{
                        setText(String.format("date_part('month', %s) = date_part('month', %s)", PGFormatterSql.pgEscapeName(item.getName()), interval));
                        setBinds(new Object[]{});
                    }};

                    return new MongoFilter.FilterLogical("$and", List.of(dayFilter, monthFilter));
                } else if (item.getOperator().equals(MongoFilter.before)) {
                    return new MongoRaw() {{
                        setText(String.format("%s < ?::date", PGFormatterSql.pgEscapeName(item.getName())));
                        setBinds(new Object[]{item.getValue()});
                    }};
                } else if (item.getOperator().equals(MongoFilter.after)) {
                    return new MongoRaw() {{
                        setText(String.format("%s > ?::date", PGFormatterSql.pgEscapeName(item.getName())));
                        setBinds(new Object[]{item.getValue()});
                    }};
                } else {
                    return item;
                }
            });
        } catch (JsonProcessingException ex) {
            throw new MongoFilterException("JSON parsing error.", ex);
        } catch (IllegalFormatException ex) {
            // $inDay and $afterDay take a whole number of days.
            throw new MongoFilterException("Invalid number of days.", ex);
        }
    }

    /**
     * The sql and bind fields are set directly by the formatter, and bind order follows
     * placeholder order in sql.
     */
    public static class PGFormatterResult {
        String sql;
        ArrayList<Object> bind = new ArrayList<>();

        public String getSql() {
            return sql;
        }

        public ArrayList<Object> getBind() {
            return bind;
        }

        @Override
        public String toString() {
            return "PGFormatterResult{" +
                    "sql='" + sql + '\'' +
                    ", bind=" + bind +
                    '}';
        }
    }

    static class PGFormatterSql {
        static final int SortAsc = 1;
        static final int SortDesc = -1;
        /**
         * Operators missing from this map, including the date operators when they have not been
         * rewritten, fail at render time with "Unknown operator".
         */
        final static Map<String, String> pgOperatorMap = new HashMap<>() {{
            put("$eq", "=");
            put("$gt", ">");
            put("$gte", ">=");
            put("$in", "in");
            put("$lt", "<");
            put("$lte", "<=");
            put("$ne", "!=");
            put("$nin", "not in");
            put("$and", "and");
            put("$not", "not");
            put("$or", "or");
            put("$like", "ilike");
        }};

        /**
         * Names containing ", (, ) or * are returned unchanged, which lets already-quoted names
         * and expressions through. Every other name is wrapped in double quotes without escaping.
         */
        static String pgEscapeName(String name) {
            // FIXME: do more correctly
            if (StringUtils.containsAny(name, "\"()*")) {
                return name;
            }
            return "\"" + name + "\"";
        }

        /**
         * Operators missing from the map come back null here, and isBlank treats that as unknown.
         */
        PGFormatterResult comparison(String name, String operator, Object value) throws MongoFilterException {
            var sqlOperator = pgOperatorMap.get(operator);

            if (StringUtils.isBlank(sqlOperator)) {
                throw new MongoFilterException("Unknown operator: " + operator);
            }

            // $in and $nin need a List and emit one placeholder per element, so [1, 2, 3] gives
            // "name in (?, ?, ?)" with binds 1, 2, 3. An empty list gives "name in ()".
            if (operator.equals("$in") || operator.equals("$nin")) {
                if (!(value instanceof List)) {
                    throw new MongoFilterException(operator + " needs an array");
                }
                var params = new ArrayList<String>();
                var values = (List<Object>) value;
                var result = new PGFormatterResult();

                for (var v : values) {
                    result.bind.add(v);
                    params.add("?");
                }

                result.sql = pgEscapeName(name) + " " + sqlOperator + " (" + String.join(", ", params) + ")";
                return result;
            } else if (value == null) {
                if (operator.equals("$ne")) {
                    return new PGFormatterResult() {{
                        sql = pgEscapeName(name) + " is not null";
                    }};
                } else {
                    return new PGFormatterResult() {{
                        sql = pgEscapeName(name) + " is null";
                    }};
                }
            } else {
                // The general case binds the value to a single placeholder, and the SQL keeps a
                // trailing space.
                return new PGFormatterResult() {{
                    sql = pgEscapeName(name) + " " + sqlOperator + " ? ";
                    bind.add(value);
                }};
            }
        }

        /**
         * Joins child SQL with the mapped operator inside parentheses, so $or over [a, b] gives "(
         * a or b )".
         */
        String makeLogical(String operator, List<String> items) throws MongoFilterException {
            String sqlOperator = pgOperatorMap.get(operator);

            if (StringUtils.isBlank(sqlOperator)) {
                throw new MongoFilterException("Unknown operator: " + operator);
            }

            // $not negates its items taken together.
            if (operator.equals("$not")) {
                return "( not ( " + String.join(" and ", items) + " ) )";
            }
            return "( " + String.join(" " + sqlOperator + " ", items) + " )";
        }


        /**
         * Any direction other than SortDesc sorts ascending.
         */
        String sort(String name, int dir) {
            var d = "asc";

            if (dir == SortDesc) {
                d = "desc";
            }

            return pgEscapeName(name) + " " + d;
        }

        String sortGroup(List<String> items) {
            return String.join(", ", items);
        }

        String raw(String text) {
            return text;
        }
    }

    /**
     * Carries one child's rendered SQL together with its binds, so the static makeLogical can keep
     * the two in step.
     */
    private static class LogicalItem {
        String value;
        List<Object> binds;

        @Override
        public String toString() {
            return "LogicalItem{" +
                    "value='" + value + '\'' +
                    ", binds=" + binds +
                    '}';
        }
    }

    /**
     * Collects child SQL and appends each child's binds in the same loop, which keeps the binds
     * aligned with the placeholders in the joined string.
     */
    static PGFormatterResult makeLogical(String operator, List<LogicalItem> items, PGFormatterSql formatter) throws MongoFilterException {
        var values = new ArrayList<String>();
        var binds = new ArrayList<Object>();

        for (var it : items) {
            values.add(it.value);
            binds.addAll(it.binds);
        }

        String str = formatter.makeLogical(operator, values);

        return new PGFormatterResult() {{
            sql = str;
            bind.addAll(binds);
        }};
    }

    /**
     * Recursive dispatch on the type code. Raw text is wrapped in parentheses with null binds
     * tolerated, comparisons go to the formatter, and logical nodes render each child before
     * joining them. Any other type code throws.
     */
    static PGFormatterResult filterItemToString(MongoFilterItem fi, PGFormatterSql formatter) throws MongoFilterException {
        switch (fi.getType()) {
            case FilterTypeMangoRaw: {
                var filterRaw = (MongoFilter.MongoRaw) fi;

                return new PGFormatterResult() {{
                    sql = String.format("( %s )", formatter.raw(filterRaw.getText()));

                    if (filterRaw.getBinds() != null) {
                        for (var b : filterRaw.getBinds()) {
                            bind.add(b);
                        }
                    }
                }};
            }

            case FilterTypeComparison: {
                var filterComparison = (MongoFilter.FilterComparison) fi;

                return formatter.comparison(
                        filterComparison.getName(),
                        filterComparison.getOperator(),
                        filterComparison.getValue()
                );
            }

            case FilterTypeLogical: {
                var filterLogical = (MongoFilter.FilterLogical) fi;
                var items = new ArrayList<LogicalItem>();

                for (var fiItem : filterLogical.getItems()) {
                    var fValue = MongoFilter.filterItemToString(fiItem, formatter);

                    items.add(new LogicalItem() {{
                        value = fValue.sql;
                        binds = fValue.bind;
                    }});
                }

                return makeLogical(filterLogical.getOperator(), items, formatter);
            }

            default: {
                throw new MongoFilterException("unknown filter item type: " + fi.getType());
            }
        }
    }

    /**
     * Creates a new formatter for each call; it has no fields, so instances carry no state between
     * calls.
     */
    public static PGFormatterResult mongoFilterToString(MongoFilter.MongoFilterItem mongoFilter) throws MongoFilter.MongoFilterException {
        var formatter = new MongoFilter.PGFormatterSql();
        return MongoFilter.filterItemToString(mongoFilter, formatter);
    }
}

package evrodex;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the Jackson {@link JsonNode} model.
 */
public final class JsonUtils {

    /**
     * Unknown fields are ignored on deserialization rather than failing it.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    /** Creates an empty JSON object. */
    public static ObjectNode newObject() {
        return JsonNodeFactory.instance.objectNode();
    }

    /** Builds an object node from alternating {@code field, value} pairs. */
    public static ObjectNode objectOf(Object... keysAndValues) {
        ObjectNode node = newObject();
        // An odd count ignores the trailing key, e.g. ("a", 1, "b") gives {"a":1}; every key must
        // be a String.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            putValue(node, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return node;
    }

    /** Stores a plain Java value in the node. */
    public static void putValue(ObjectNode node, String field, Object value) {
        if (value == null) {
            // Null becomes an explicit JSON null rather than an omitted field.
            node.putNull(field);
        } else if (value instanceof JsonNode jsonNode) {
            // The node is stored by reference, so later changes to it show in this object.
            node.set(field, jsonNode);
        } else if (value instanceof String text) {
            node.put(field, text);
        } else if (value instanceof Boolean bool) {
            node.put(field, bool);
        } else if (value instanceof Integer integer) {
            node.put(field, integer);
        } else if (value instanceof Long lng) {
            node.put(field, lng);
        } else if (value instanceof Double dbl) {
            node.put(field, dbl);
        } else if (value instanceof Float flt) {
            node.put(field, flt);
        } else if (value instanceof Number number) {
            // Other numeric types such as BigDecimal are stored as double and can lose precision.
            node.put(field, number.doubleValue());
        } else {
            // Anything else goes through the shared mapper; a conversion failure propagates to the
            // caller.
            node.set(field, MAPPER.valueToTree(value));
        }
    }

    /** Parses a JSON text, returning {@link NullNode} for blank or invalid input. */
    public static JsonNode parseJson(String text) {
        if (text == null || text.isEmpty()) {
            return NullNode.getInstance();
        }
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            return NullNode.getInstance();
        }
    }

    /**
     * Reads and parses a value stored in {@link LocalStorage}; a missing key or
     * a stored non-JSON string yields {@link NullNode}.
     */
    public static JsonNode storedJson(String key) {
        return parseJson(LocalStorage.getInstance().get(key));
    }

    /** Same as {@link #storedJson}, but a missing or null value yields {@code null}. */
    public static JsonNode storedJsonOrNull(String key) {
        JsonNode node = storedJson(key);
        return isMissing(node) ? null : node;
    }

    /** Serializes a value using the shared mapper. */
    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            // A serialization failure yields the text "null" instead of throwing.
            return "null";
        }
    }

    /** True for {@code null}, JSON null, and missing nodes. */
    public static boolean isMissing(JsonNode node) {
        return node == null || node.isNull() || node.isMissingNode();
    }

    /** JavaScript {@code node?.prop ?? ""} for string fields; non-text values are stringified. */
    public static String getText(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        // Numbers and booleans come back as text, e.g. 42 becomes "42".
        return isMissing(v) ? "" : v.asText();
    }

    /** {@code getText} with a fallback for empty/missing values. */
    public static String getTextOr(JsonNode node, String field, String fallback) {
        String value = getText(node, field);
        // An empty string also takes the fallback, not only a missing field.
        return value.isEmpty() ? fallback : value;
    }

    /** True when the field is present and is not null. */
    public static boolean hasValue(JsonNode node, String field) {
        return node != null && !isMissing(node.get(field));
    }

    /** True for boolean true, the number 1, or the strings {@code "1"} and {@code "true"}. */
    public static boolean getBool(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        if (isMissing(v)) {
            return false;
        }
        if (v.isBoolean()) {
            return v.asBoolean();
        }
        if (v.isNumber()) {
            // Only exactly 1 counts as true; 2 or 0.5 are false.
            return v.asDouble() == 1.0;
        }
        String text = v.asText();
        // The comparison is case-sensitive, so "TRUE" is false.
        return text.equals("1") || text.equals("true");
    }

    /** The field as a number ({@code parseFloat} semantics for text), or {@code fallback}. */
    public static double getDoubleOr(JsonNode node, String field, double fallback) {
        JsonNode v = node == null ? null : node.get(field);
        if (isMissing(v)) {
            return fallback;
        }
        if (v.isNumber()) {
            return v.asDouble();
        }
        if (v.isBoolean()) {
            return v.asBoolean() ? 1.0 : 0.0;
        }
        return parseDoubleOr(v.asText(), fallback);
    }

    /** JavaScript {@code parseFloat} semantics: the longest numeric prefix, {@code fallback} when none. */
    public static double parseDoubleOr(String text, double fallback) {
        if (text == null) {
            return fallback;
        }
        // E.g. "  12.5px" gives 12.5, "1e5x" gives 100000, "1e" gives 1, and "abc" gives the
        // fallback.
        Matcher matcher = Pattern.compile("^\\s*([+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)").matcher(text);
        if (!matcher.find()) {
            return fallback;
        }
        try {
            return Double.parseDouble(matcher.group(1));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** JavaScript {@code parseInt} semantics: the integer prefix, or {@code null} (= {@code NaN}) when none. */
    public static Integer parseIntOrNull(String text) {
        if (text == null) {
            return null;
        }
        // E.g. "42abc" gives 42 and "3.9" gives 3.
        Matcher matcher = Pattern.compile("^\\s*([+-]?\\d+)").matcher(text);
        if (!matcher.find()) {
            return null;
        }
        try {
            // A prefix outside int range, e.g. "9999999999", yields null.
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Shallow-merges two objects like JavaScript {@code {...base, ...patch}},
     * in insertion order with copied values.
     */
    public static ObjectNode merge(JsonNode base, JsonNode patch) {
        ObjectNode result = newObject();
        if (base != null && base.isObject()) {
            // Deep copies keep the result independent of both inputs; non-object inputs are
            // ignored.
            result.setAll((ObjectNode) base.deepCopy());
        }
        if (patch != null && patch.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = patch.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                // A patch key already in base replaces its value in base's position; e.g. base
                // {a,b} with patch {b,c} gives {a,b,c} with patch's b.
                result.set(e.getKey(), e.getValue().deepCopy());
            }
        }
        return result;
    }

    /** Deep copy of an object node; non-objects yield an empty object. */
    public static ObjectNode copyObject(JsonNode source) {
        return (source != null && source.isObject()) ? ((ObjectNode) source).deepCopy() : newObject();
    }
}

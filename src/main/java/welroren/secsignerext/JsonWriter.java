/*
 * Serializes maps, collections and scalars to JSON text in one recursive pass over a
 * StringBuilder. write keeps each map's iteration order. toJson copies every map it meets, nested
 * ones too, into a TreeMap so that members come out sorted by key.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.Map;

/**
 * Writes maps, collections, texts, numbers and booleans as JSON.
 */
public final class JsonWriter {

    private JsonWriter() {
    }

    public static String write(Map<String, ?> map) {
        StringBuilder json = new StringBuilder();
        append(json, map);
        return json.toString();
    }

    /**
     * @return the JSON of the map with the members of each object sorted by name: the same text
     * for the same data, whatever the order of its maps, e.g. for a checksum.
     */
    public static String toJson(Map<String, ?> map) {
        StringBuilder json = new StringBuilder();
        append(json, map, true);
        return json.toString();
    }

    private static void append(StringBuilder json, Object value) {
        append(json, value, false);
    }

    private static void append(StringBuilder json, Object value, boolean sorted) {
        // The TreeMap copy leaves the caller's map unchanged; its keys must be mutually
        // comparable.
        if (sorted && value instanceof Map) value = new java.util.TreeMap<>((Map<?, ?>) value);
        if (value instanceof Map) {
            json.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.append(separator);
                // Keys go through the text branch, so a key 7 is written as "7".
                append(json, String.valueOf(entry.getKey()));
                json.append(':');
                append(json, entry.getValue(), sorted);
                separator = ",";
            }
            json.append('}');
        } else if (value instanceof Collection) {
            json.append('[');
            String separator = "";
            for (Object item : (Collection<?>) value) {
                json.append(separator);
                append(json, item, sorted);
                separator = ",";
            }
            json.append(']');
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            // A null value is written as null by StringBuilder.append.
            json.append(value);
        } else {
            // Any other object is written as its toString text.
            json.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') json.append('\\').append(c);
                else if (c < 0x20) json.append(String.format("\\u%04x", (int) c));
                else json.append(c);
            }
            json.append('"');
        }
    }
}

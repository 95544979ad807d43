package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object as {@link JsonParser} reads it: objects are maps (in the order of their members),
 * arrays lists, numbers Long or Double.
 */
public class JsonObject {

    private final Map<String, Object> members;

    /**
     * The map is kept, not copied: toMap(), asMap() and every change made through them share it.
     */
    public JsonObject(Map<String, Object> members) {
        this.members = members;
    }

    /**
     * @return the object of the JSON text.
     * @throws IllegalArgumentException when the text is no JSON object.
     */
    public static JsonObject parse(String text) {
        try {
            return JsonParser.parse(text);
        } catch (JsonParseException e) {
            // Turns the checked parse error into an unchecked one with the same message, including
            // the position where it has one.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public boolean has(String name) {
        return members.containsKey(name);
    }

    /**
     * @return the member's array, or null when the member is no array.
     */
    public JsonArray getArray(String name) {
        // A member that is absent, null or of another type gives null here, unlike getObject,
        // which throws for a wrong type.
        return members.get(name) instanceof List ? new JsonArray((List<Object>) members.get(name)) : null;
    }

    public Set<String> keySet() {
        return members.keySet();
    }

    /**
     * @return the member's object, or null when the member is absent or null.
     * @throws JsonTypeException when the member is no object.
     */
    public JsonObject getObject(String name) {
        Object value = members.get(name);
        if (value == null) return null;
        if (!(value instanceof Map)) throw new JsonTypeException("'" + name + "' is no JSON object");
        return new JsonObject((Map<String, Object>) value);
    }

    /**
     * @return the member's value as text (a number or boolean too), or null.
     */
    public String getString(String name) {
        Object value = members.get(name);
        // Numbers and booleans come out through toString, e.g. Long 5 as "5" and Boolean true as
        // "true".
        return value == null ? null : value.toString();
    }

    public Map<String, Object> toMap() {
        return members;
    }

    /**
     * The same as {@link #toMap()}.
     */
    public Map<String, Object> asMap() {
        return members;
    }

    @Override
    public String toString() {
        return JsonWriter.write(members);
    }
}

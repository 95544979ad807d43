package welroren.secsignerext;

import java.util.Map;
import java.util.Set;

/**
 * A JSON object as {@link JsonParser} reads it: objects are maps (in the order of their members),
 * arrays lists, numbers Long or Double.
 */
public class JsonObject {

    private final Map<String, Object> members;

    public JsonObject(Map<String, Object> members) {
        this.members = members;
    }

    public Set<String> keySet() {
        return members.keySet();
    }

    /**
     * @return the member's object, or null when the member is absent or null.
     * @throws JsonTypeException when the member is no object.
     */
    public JsonObject getObject(String name) throws JsonTypeException {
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

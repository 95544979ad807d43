package welroren.secsignerext;

import java.util.List;
import java.util.Map;

/**
 * A parsed JSON array.
 */
public class JsonArray {

    private final List<Object> values;

    /**
     * The list is kept, not copied, so changes made through toList() show in this array too.
     */
    JsonArray(List<Object> values) {
        this.values = values;
    }

    public int size() {
        return values.size();
    }

    /**
     * @return the object at the index (null when the value there is no object).
     */
    @SuppressWarnings("unchecked")
    public JsonObject get(int index) {
        // Each call wraps the same map in a new JsonObject.
        return values.get(index) instanceof Map ? new JsonObject((Map<String, Object>) values.get(index)) : null;
    }

    /**
     * @return the values: text, maps (objects) and lists (arrays).
     */
    public List<Object> toList() {
        return values;
    }
}

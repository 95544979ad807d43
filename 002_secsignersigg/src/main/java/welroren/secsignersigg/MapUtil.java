package welroren.secsignersigg;

import java.util.Map;

/**
 * Reads nested maps (such as parsed JSON).
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * @return the map under the key, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, Object key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * @return the value at the end of the path of keys as text, or null when a step is missing.
     */
    public static String getString(Map<String, Object> map, String[] path) {
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(key);
        }
        return value == null ? null : String.valueOf(value);
    }
}

package welroren.secsignerext;

import java.util.Map;

/**
 * Helpers for maps.
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * @return whether both maps hold a value under the key.
     */
    public static boolean canCompareBy(Map<String, Object> first, Map<String, Object> second, String key) {
        // False when either map lacks the key or maps it to null.
        return first.get(key) != null && second.get(key) != null;
    }

    /**
     * @return the map under the key, or null when there is none.
     */
    public static Map<String, Object> getMap(Map<String, Object> map, Object key) {
        Object value = map == null ? null : map.get(key);
        // A value of another type also gives null; the cast is unchecked, so nested keys are not
        // verified to be strings.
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
        // Path {"a","b"} on {a={b=5}} gives "5"; an empty path gives the map itself as text.
        return value == null ? null : String.valueOf(value);
    }
}

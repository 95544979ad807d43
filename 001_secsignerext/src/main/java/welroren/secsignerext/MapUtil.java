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
        return first.get(key) != null && second.get(key) != null;
    }
}

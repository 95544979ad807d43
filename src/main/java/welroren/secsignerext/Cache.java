package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A cache of values by key.
 */
public class Cache {

    /**
     * ConcurrentHashMap takes no null keys or values, so get, put and getOrLoad throw
     * NullPointerException on a null key, and put also throws on a null value.
     */
    private final Map<Object, Object> entries = new ConcurrentHashMap<>();

    /**
     * Makes the cache ready for use; what it holds stays.
     */
    public Cache init() {
        return this;
    }

    public Object get(Object key) {
        return entries.get(key);
    }

    public void put(Object key, Object value) {
        entries.put(key, value);
    }

    /**
     * Returns the cached value of the key, loading and caching it when absent.
     */
    public Object getOrLoad(Object key, Supplier<Object> loader) {
        Object value = entries.get(key);
        if (value == null) {
            value = loader.get();
            // A null result is not cached, so the loader runs again on the next call. Check and
            // put are separate steps, so two threads may both load, and the later put wins.
            if (value != null) entries.put(key, value);
        }
        return value;
    }
}

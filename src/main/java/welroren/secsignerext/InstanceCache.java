package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Holds one shared instance per key.
 *
 * @param <V> the type of the instances.
 */
public class InstanceCache<V> {

    private final Map<Long, V> instances = new ConcurrentHashMap<>();

    /**
     * @return the instance of the key, created by the factory on first use.
     */
    public V get(Long key, Function<Long, V> factory) {
        // computeIfAbsent runs the factory at most once per key, even under concurrent calls; a
        // null key throws, and a null result is not stored.
        return instances.computeIfAbsent(key, factory);
    }
}

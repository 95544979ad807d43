package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's caches, one per owner class.
 */
public final class CacheRegistry {

    private static final CacheRegistry context = new CacheRegistry();

    private final Map<Class<?>, Cache> caches = new ConcurrentHashMap<>();

    private CacheRegistry() {
    }

    public static CacheRegistry getContext() {
        return context;
    }

    /**
     * Returns the cache of the owner, creating it on first use.
     */
    public Cache registerCache(Class<?> owner, Class<?> keyType, Class<?> valueType) {
        // The same owner always gets the same Cache. computeIfAbsent creates it atomically, so
        // concurrent first calls share one instance.
        return caches.computeIfAbsent(owner, o -> new Cache());
    }

    public Cache getCache(Class<?> owner) {
        // Null until registerCache (or the three-argument getCache) has run for this owner.
        return caches.get(owner);
    }

    /**
     * The same as {@link #getContext()}.
     */
    public static CacheRegistry getInstance() {
        return context;
    }

    /**
     * The same as {@link #registerCache(Class, Class, Class)}.
     */
    public Cache getCache(Class<?> owner, Class<?> keyType, Class<?> valueType) {
        return registerCache(owner, keyType, valueType);
    }
}

package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data that the business objects keep per org (workflow id), by owner, until it is evicted.
 */
public final class OrgCache {

    private static final OrgCache instance = new OrgCache();

    private final Map<Long, Map<Object, Object>> entries = new ConcurrentHashMap<>();

    private OrgCache() {
    }

    public static OrgCache getInstance() {
        return instance;
    }

    Object get(Long orgId, Object owner) {
        // An unknown org reads as an empty map, so get returns null without creating an entry.
        return entries.getOrDefault(orgId, Map.of()).get(owner);
    }

    void put(Long orgId, Object owner, Object value) {
        // computeIfAbsent creates the org's map atomically, so two concurrent first puts for one
        // org share one inner map. ConcurrentHashMap rejects null keys and values.
        entries.computeIfAbsent(orgId, id -> new ConcurrentHashMap<>()).put(owner, value);
    }

    /**
     * Drops what the owner keeps for the org.
     *
     * @return the number of entries dropped.
     */
    long evict(Long orgId, Object owner) {
        Map<Object, Object> org = entries.get(orgId);
        // Returns 0 when the org or the owner has no entry, else 1.
        return org != null && org.remove(owner) != null ? 1 : 0;
    }

    /**
     * Drops all that is kept for the org.
     */
    public void evict(Long orgId) {
        entries.remove(orgId);
    }
}

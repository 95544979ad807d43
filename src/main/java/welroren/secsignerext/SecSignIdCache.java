package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import welroren.mobile.bo.SecSignID;

/**
 * The SecSign IDs that one request has loaded, by user id and by name.
 */
public class SecSignIdCache {

    /**
     * Both maps are filled only by put, from the same object, so a hit by user id and by name
     * yields the same instance.
     */
    private final Map<Long, SecSignID> byUserIdId = new HashMap<>();

    private final Map<String, SecSignID> byUsername = new HashMap<>();

    /**
     * @return the cached SecSign ID of the user in the organization (any when null), or null.
     */
    public SecSignID getByUserIdId(Long userIdId, Long orgId) {
        return inOrg(byUserIdId.get(userIdId), orgId);
    }

    public SecSignID getByUsername(String username, Long orgId) {
        return inOrg(byUsername.get(username), orgId);
    }

    /**
     * Caches the SecSign ID; null is ignored.
     */
    public void put(SecSignID secSignId) {
        if (secSignId == null) return;
        byUserIdId.put(secSignId.getUserIdId(), secSignId);
        byUsername.put(secSignId.getIdName(), secSignId);
    }

    private static SecSignID inOrg(SecSignID secSignId, Long orgId) {
        // A null orgId accepts any org. An entry cached for a different org is treated as a miss,
        // not removed.
        return secSignId == null || orgId == null || Objects.equals(orgId, secSignId.getOrgId()) ? secSignId : null;
    }
}

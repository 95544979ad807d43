package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

/**
 * A user found at an LDAP server: his attributes (by name, any case) and the profile made of them.
 */
public class LdapEntry {

    private final Map<String, List<String>> attributes;

    private final IdProfile profile;

    /**
     * The map is kept as given; the connector passes a case-insensitive TreeMap, so get("MAIL")
     * finds "mail".
     */
    public LdapEntry(Map<String, List<String>> attributes, IdProfile profile) {
        this.attributes = attributes;
        this.profile = profile;
    }

    public IdProfile getProfile() {
        return profile;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}

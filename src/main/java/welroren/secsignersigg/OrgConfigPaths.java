package welroren.secsignersigg;

import welroren.bo.OrgConfig;

/**
 * The places of an organization's values in a configuration map.
 */
public final class OrgConfigPaths {

    private OrgConfigPaths() {
    }

    /**
     * @return the key of the organization's values (its id), or null when it has no configuration.
     */
    public static String getPath(OrgConfig config, Long domain) {
        // The key is the domain id as text, so domain 42 gives "42". The config only decides
        // whether there is a key at all.
        return config == null || domain == null ? null : String.valueOf(domain);
    }
}

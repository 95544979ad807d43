package welroren.secsignerext;

import welroren.user.bo.UserConfig;

/**
 * The user configurations; reached through the config services.
 */
@Implementation
public class UserConfigRepository extends BusinessLogic<UserConfig> {

    /**
     * @return a new default user configuration of the org, which switches no clean-up job on.
     */
    public static UserConfig findById(Long orgId) {
        // Nothing is read or stored; the new object has only the org id set.
        UserConfig config = new UserConfig();
        config.setOrgId(orgId);
        return config;
    }
}

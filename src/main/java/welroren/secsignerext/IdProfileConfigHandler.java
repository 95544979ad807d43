/*
 * Plugs the identity-profile configuration into OrgConfigProvider. It names the config type and
 * the single REST operation allowed to read it and the single one allowed to write it. It also
 * ties the IdProfileConf entity to IdProfileConfMapper for lookup by organisation id. Default
 * configs come from the superclass with only the type id changed.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.user.bo.IdProfileConf;

public class IdProfileConfigHandler extends OrgConfigProvider<IdProfileConf, IdProfileConfMapper> {

    /**
     * Each set holds one fully qualified operation name, and Collections.singleton makes it
     * immutable, so callers of the permission methods cannot alter it.
     */
    @NotNull
    private static Set<String> profileReadOperations = Collections.singleton("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration");

    @NotNull
    private static Set<String> profileWriteOperations = Collections.singleton("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration");

    @NotNull
    @Override
    public ConfigType getConfigType() {
        return ConfigType.IDPROFILE_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> readPermissions() {
        return profileReadOperations;
    }

    @NotNull
    @Override
    public Set<String> writePermissions() {
        return profileWriteOperations;
    }

    @NotNull
    @Override
    public IdProfileConf findById(@NotNull Long orgId) {
        return IdProfileConfMapper.findById(orgId);
    }

    @NotNull
    @Override
    public IdProfileConf newEntity() {
        return new IdProfileConf();
    }

    @NotNull
    @Override
    public Class<IdProfileConf> getEntityClass() {
        return IdProfileConf.class;
    }

    @NotNull
    @Override
    public Class<IdProfileConfMapper> getRepositoryClass() {
        return IdProfileConfMapper.class;
    }

    @NotNull
    @Override
    public OrgInheritConfig createDefaultConfig(@NotNull Long orgId) {
        OrgInheritConfig defaultConfig = super.createDefaultConfig(orgId);
        // Overwrites the config type id on the superclass default with 3, leaving the rest of that
        // default as built.
        defaultConfig.setConfigTypeId(Long.valueOf(3L));
        return defaultConfig;
    }

}

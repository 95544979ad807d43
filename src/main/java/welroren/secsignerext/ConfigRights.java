package welroren.secsignerext;

import welroren.bo.OrgInheritConfig;

/**
 * The rights of a tenant on one config type, as its {@link OrgInheritConfig} row stores them: the
 * inherit mode holds the flags below, the page scheme the read right and the dev flag the write
 * right.
 */
public class ConfigRights {

    /**
     * The tenant sees the config of its parent org.
     */
    public static final long INHERITED = 1;

    /**
     * The tenant may change the config.
     */
    public static final long MODIFIABLE = 2;

    /**
     * The tenant's config takes single fields from the inherit rows.
     */
    public static final long FIELD_INHERITED = 4;

    /**
     * The tenant may drop the config; its own copy starts from the defaults.
     */
    public static final long DELETE_ALLOWED = 8;

    /**
     * The tenant has got its own copy of the parent's config.
     */
    public static final long OWN_CONFIG = 16;

    private final ConfigType configType;

    private final long mode;

    private final boolean readAllowed;

    private final boolean writeAllowed;

    private ConfigRights(ConfigType configType, long mode, boolean readAllowed, boolean writeAllowed) {
        this.configType = configType;
        this.mode = mode;
        this.readAllowed = readAllowed;
        this.writeAllowed = writeAllowed;
    }

    /**
     * The loop compares labels, not constant names. An unknown or null config name leaves the type
     * null.
     */
    public static ConfigRights of(OrgInheritConfig config) {
        ConfigType type = null;
        for (ConfigType t : ConfigType.values()) {
            if (t.getLabel().equals(config.getConfigName())) type = t;
        }
        // A null inherit mode counts as 0: no flag is set, so hasOwnConfig is true. A null page
        // scheme or dev flag grants no right.
        return new ConfigRights(type, config.getInheritMode() == null ? 0 : config.getInheritMode(),
                Boolean.TRUE.equals(config.getPageScheme()), Boolean.TRUE.equals(config.getDevFlag()));
    }

    public ConfigType getConfigType() {
        return configType;
    }

    public boolean isReadAllowed() {
        return readAllowed;
    }

    public boolean isWriteAllowed() {
        return writeAllowed;
    }

    public boolean isInherited() {
        return (mode & INHERITED) != 0;
    }

    public boolean isModifiable() {
        return (mode & MODIFIABLE) != 0;
    }

    public boolean isFieldInherited() {
        return (mode & FIELD_INHERITED) != 0;
    }

    public boolean isDeleteAllowed() {
        return (mode & DELETE_ALLOWED) != 0;
    }

    /**
     * @return whether the tenant uses a config of its own: it does not inherit, or it got its copy.
     */
    public boolean hasOwnConfig() {
        // Mode 1 inherits without its own copy, so the result is false. Mode 17 (1 | 16) and mode
        // 0 give true.
        return (mode & OWN_CONFIG) != 0 || !isInherited();
    }

    public boolean hasReadRight() {
        return readAllowed;
    }

    public boolean hasWriteRight() {
        return writeAllowed;
    }
}

package welroren.secsignerext;

/**
 * Roles available within a tenant, each carrying a human-readable label.
 */
public enum TenantRole {

    TENANT_ADMIN("Tenant Administrator");

    /**
     * The human-readable variant of this role.
     */
    private final String displayName;

    /**
     * Constructor that requires a display name.
     *
     * @param displayName the display name
     */
    TenantRole(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the human-readable name of the role
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the name of the role definition, which is the display name
     */
    public String getRole() {
        return displayName;
    }
}

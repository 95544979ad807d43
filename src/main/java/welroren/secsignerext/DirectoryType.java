package welroren.secsignerext;

/**
 * The outside directories that users and groups are searched in.
 */
public enum DirectoryType {
    LDAP,
    /**
     * GroupSearch finds no groups for AZUREAD; only LDAP is searched.
     */
    AZUREAD
}

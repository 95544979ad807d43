package welroren.secsignerext;

/**
 * Where the signer search looks: the tenant's users, the contingent's users, the address books.
 */
public enum SearchScope {

    /**
     * These constants are ordered differently from SearchCategory, so the ordinals of the two
     * enums do not correspond.
     */
    TENANT,

    CONTINGENT,

    ADDRESSBOOK;

}

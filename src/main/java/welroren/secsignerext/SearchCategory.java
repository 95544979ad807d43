package welroren.secsignerext;

/**
 * Where a search for signers looks: the user's address books, the users of the org, or those of
 * the org's contingent.
 */
public enum SearchCategory {
    /**
     * Reordering these constants changes their ordinal values.
     */
    ADDRESSBOOK,
    TENANT,
    CONTINGENT
}

package welroren.secsignerext;

/**
 * The PIN login of a user with an external account.
 */
public class Pin extends BusinessObject {

    private Long userIdId;

    private Long orgId;

    private String extAccountName;

    /**
     * Only the account name has a getter; the two ids are not exposed.
     */
    public String getExtAccountName() {
        return extAccountName;
    }
}

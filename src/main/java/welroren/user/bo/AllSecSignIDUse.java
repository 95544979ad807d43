package welroren.user.bo;

/**
 * A SecSign ID user of an org as a search finds it.
 */
public class AllSecSignIDUse {

    private final String userName;

    private final Long userIdId;

    private final String emailAddress;

    /**
     * All fields are final, so a search result cannot change after it is built.
     */
    public AllSecSignIDUse(String userName, Long userIdId, String emailAddress) {
        this.userName = userName;
        this.userIdId = userIdId;
        this.emailAddress = emailAddress;
    }

    public String getUserName() {
        return userName;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}

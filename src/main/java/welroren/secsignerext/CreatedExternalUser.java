package welroren.secsignerext;

/**
 * The user that an external user was given.
 */
public class CreatedExternalUser {

    private Long userIdId;

    /**
     * Stores the id as given; null is accepted.
     */
    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }
}

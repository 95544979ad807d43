package welroren.user.bo;

/**
 * The name and e-mail address of a person or profile.
 */
public interface ProfileData {

    /**
     * Both implementations return their fields unchanged, so any of these may be null.
     */
    String getTitle();

    String getFirstName();

    String getLastName();

    String getEmailAddress();
}

package welroren.secsignerext;

/**
 * The kind of a user (his user type id).
 */
public class UserType {

    private final Integer userTypeId;

    public UserType(Integer userTypeId) {
        this.userTypeId = userTypeId;
    }

    /**
     * @return the key of the type's name in the message catalogue: the catalogue is not part of
     * this code, so the id stands for it.
     */
    public String getTranslationKey() {
        return String.valueOf(userTypeId);
    }
}

package welroren.secsignerext;

/**
 * The kind of a signer ({@code userTypeId}), shown by its message code.
 */
public class UserType {

    private final Integer id;

    public UserType(Integer id) {
        this.id = id;
    }

    /**
     * @return the message code of the kind: its id, as the catalogue of texts is not part of this code.
     */
    public String getTranslationKey() {
        // A null id gives the text "null".
        return String.valueOf(id);
    }
}

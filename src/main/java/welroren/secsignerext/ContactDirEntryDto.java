package welroren.secsignerext;

/**
 * An address book entry as the REST resources show and change it.
 */
public class ContactDirEntryDto {

    /**
     * The id stays null until it is set. The list view keys entries by String.valueOf(id), so a
     * null id gives the key "null".
     */
    private Long id;

    private String secSignId;

    private String emailAddress;

    private String title;

    private String firstName;

    private String lastName;

    private String department;

    private String companyName;

    private String additionalInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}

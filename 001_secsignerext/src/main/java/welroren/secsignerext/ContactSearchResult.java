package welroren.secsignerext;

/**
 * An address book entry found by a search, with the name of its address book.
 */
public class ContactSearchResult {

    private String secSignId;

    private String emailAddress;

    private String title;

    private String firstName;

    private String lastName;

    private String department;

    private String companyName;

    private String contactDirectoryName;

    public void setContactDirectoryName(String contactDirectoryName) {
        this.contactDirectoryName = contactDirectoryName;
    }
}

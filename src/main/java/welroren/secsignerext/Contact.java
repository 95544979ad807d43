/*
 * Holds one contact's identity and display fields as a plain bean. Every field starts null and
 * changes only through its setter, so any getter may return null. Account name and additional info
 * have only getters in this class.
 */
package welroren.secsignerext;

/**
 * A contact that the server collects into a user's address book.
 */
public class Contact {

    /**
     * Null until setSecSignId is called.
     */
    private String secSignId;

    /**
     * The account name, which may name a SecSign ID.
     */
    private String accountName;

    private String emailAddress;

    private String title;

    private String firstName;

    private String lastName;

    private String department;

    private String companyName;

    private String additionalInfo;

    public String getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Stores the value as given, with no trimming or format check; passing null clears it.
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Stores the value as given; null clears it.
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }
}

package welroren.secsignerext;

/**
 * A person found by a signer search: in an address book ({@link ContactSearchResult}) or among the
 * external users of the org.
 */
public class SignerEntry {

    /**
     * Any of these fields may be null, and each getter returns its field exactly as stored.
     */
    private String secSignId;

    private String emailAddress;

    private String title;

    private String firstName;

    private String lastName;

    private String department;

    private String companyName;

    private String mobilePhoneNr;

    public String getSecSignId() {
        return secSignId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getTitle() {
        return title;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDepartment() {
        return department;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    /**
     * @return the address book that the person was found in, or null.
     */
    public String getOrigin() {
        // This always returns null, so callers must handle a person with no origin.
        return null;
    }
}

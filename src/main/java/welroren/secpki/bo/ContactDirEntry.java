/*
 * Stores one address-book contact with its name parts, title, department, company and extra info.
 * contactDirectoryId ties it to a ContactDirectory. That id has both accessors; every other field
 * can only be set.
 */
package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A contact in an address book: a SecSign ID user, or an external contact by e-mail address.
 */
public class ContactDirEntry extends BusinessObject {

    /**
     * The id of the ContactDirectory that holds this entry.
     */
    private Long contactDirectoryId;

    /**
     * Either this or emailAddress marks the contact; this class enforces neither or both.
     */
    private String secSignId;

    private String emailAddress;

    private String title;

    private String firstName;

    private String lastName;

    private String department;

    private String companyName;

    private String additionalInfo;

    /**
     * The only getter here, so the owning address book is the one field a reader can get back.
     */
    public Long getContactDirectoryId() {
        return contactDirectoryId;
    }

    public void setContactDirectoryId(Long contactDirectoryId) {
        this.contactDirectoryId = contactDirectoryId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}

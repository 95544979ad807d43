package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;
import welroren.secsignersigg.ContactEntry;

/**
 * A SecSign ID in the address book of another (the owner).
 */
public class AddressBookEntry extends BusinessObject {

    /**
     * The owner is held as a SecSign ID name, not as an id.
     */
    private String owner;

    private String secSignId;

    private String note;

    /**
     * The contact's profile as the owner may see it.
     */
    private transient ContactEntry contact;

    public void setOwner(String owner) { this.owner = owner; }

    public String getSecSignId() { return secSignId; }

    public void setSecSignId(String secSignId) { this.secSignId = secSignId; }

    public void setNote(String note) { this.note = note; }

    public ContactEntry getContact() { return contact; }

    /**
     * The contact is transient, so it is lost on serialization and must be set again.
     */
    public void setContact(ContactEntry contact) { this.contact = contact; }
}

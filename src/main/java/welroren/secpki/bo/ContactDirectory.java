package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An address book of a user.
 */
public class ContactDirectory extends BusinessObject {

    /**
     * All fields are write only; the owner is a user id, not a SecSign ID.
     */
    private Long orgId;

    /**
     * The user who owns the address book.
     */
    private Long userId;

    private String name;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }
}

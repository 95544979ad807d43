package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * An external user of an org (one who signs by e-mail, without a SecSign ID).
 */
public class ExternalUser extends BusinessObject {

    private Long orgId;

    private String emailAddress;

    /**
     * The SHA-256 of the e-mail address (hex), by which the user is linked.
     */
    private String emailAddressSha256;

    private Long userIdId;

    private String firstName;

    private String lastName;

    private String mobilePhoneNr;

    /**
     * When the user was last active.
     */
    private Date lastActivity;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setLastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    /**
     * This does not update emailAddressSha256. Set both, or the hash link no longer matches the
     * address.
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * The hex form of a SHA-256 digest is always 64 characters.
     */
    public String getEmailAddressSha256() {
        return emailAddressSha256;
    }

    public void setEmailAddressSha256(String emailAddressSha256) {
        this.emailAddressSha256 = emailAddressSha256;
    }

    public Long getUserIdId() {
        return userIdId;
    }
}

package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * An external user of an org (one who signs by e-mail, without a SecSign ID).
 */
public class ExternalUser extends BusinessObject {

    private Long orgId;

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
}

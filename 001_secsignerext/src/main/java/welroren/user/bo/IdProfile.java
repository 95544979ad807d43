package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * The profile data of a SecSign ID user of an org.
 */
public class IdProfile extends BusinessObject {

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

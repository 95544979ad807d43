package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Maps a generic user group of an org to a group of an outside directory ({@link ExtUserGroup}).
 */
public class UsrGrpExtGrpMap extends BusinessObject {

    private Long orgId;

    /**
     * Each row links one generic group of the org to one outside group.
     */
    private Long genericUserGroupId;

    private Long extUserGroupId;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setGenericUserGroupId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }

    public void setExtUserGroupId(Long extUserGroupId) {
        this.extUserGroupId = extUserGroupId;
    }
}

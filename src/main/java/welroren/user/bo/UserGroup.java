package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A local user group of an org, below its parent group.
 */
public class UserGroup extends BusinessObject {

    private Long orgId;

    private String name;

    private Long parentId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The group this one sits below. This class gives no setter for it.
     */
    public Long getParentId() {
        return parentId;
    }
}

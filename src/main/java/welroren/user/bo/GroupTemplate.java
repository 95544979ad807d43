package welroren.user.bo;

import java.util.Set;

import welroren.secsignerext.BusinessObject;

/**
 * A named set of user groups of an org; the ids of its groups are loaded from its members.
 */
public class GroupTemplate extends BusinessObject {

    private Long orgId;

    /**
     * Transient, so it is not stored with the template. It starts as an empty immutable set, not
     * null, until ids are set.
     */
    private transient Set<Long> userGroupIdsList = Set.of();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Set<Long> getUserGroupIdsList() {
        return userGroupIdsList;
    }

    public void setUserGroupIdsList(Set<Long> userGroupIdsList) {
        this.userGroupIdsList = userGroupIdsList;
    }
}

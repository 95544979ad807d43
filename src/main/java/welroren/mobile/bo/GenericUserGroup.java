package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A group of an org that refers either to a local user group (ref type 1) or to an external
 * group (ref type 2).
 */
public class GenericUserGroup extends BusinessObject {

    private Long orgId;

    private Long refType;

    /**
     * The id that the group refers to; refType tells which kind of group it names.
     */
    private Long userGroupId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Typed as Number though it holds a Long. Compare by longValue(), since a Long never equals an
     * Integer.
     */
    public Number getRefType() {
        return refType;
    }

    public void setRefType(Long refType) {
        this.refType = refType;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }
}

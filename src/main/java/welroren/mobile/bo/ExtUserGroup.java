package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A group of an outside directory that an org has taken over.
 */
public class ExtUserGroup extends BusinessObject {

    private Long orgId;

    /**
     * Rows are linked to generic groups through UsrGrpExtGrpMap by id, not by name.
     */
    private String name;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

package welroren.mobile.bo;

import welroren.secsignerext.BusinessObject;

/**
 * Places a generic user group of an org below its parent group.
 */
public class GenGrpHierarchy extends BusinessObject {

    private Long orgId;

    /**
     * One row is one edge: childId sits directly below parentId in the org.
     */
    private Long parentId;

    private Long childId;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setChildId(Long childId) {
        this.childId = childId;
    }
}

package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An organization; one with a parent org is a tenant of that org.
 */
public class Org extends BusinessObject {

    /**
     * Null for an org without a parent, which is not a tenant.
     */
    private Long parentId;

    public Long getParentId() {
        return parentId;
    }
}

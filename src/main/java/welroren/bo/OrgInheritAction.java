package welroren.bo;

import java.util.Objects;

import welroren.secsignerext.BusinessObject;

/**
 * The setting of an org for one inheritable action type (named by its label).
 */
public class OrgInheritAction extends BusinessObject {

    private Long orgId;

    private String actionType;

    private Boolean enabled;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The value of the setting is its enabled flag. It is boxed and may be null.
     */
    public Object getValue() {
        return enabled;
    }

    /**
     * Rows are the same setting when they name the same action type.
     */
    @Override
    public boolean equals(Object o) {
        // The org and the value are left out, so a hash set holds one row per action type.
        return o instanceof OrgInheritAction && Objects.equals(actionType, ((OrgInheritAction) o).actionType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(actionType);
    }
}

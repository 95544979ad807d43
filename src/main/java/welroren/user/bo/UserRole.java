package welroren.user.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A role assigned to a user of an organization.
 */
public class UserRole extends BusinessObject {

    private Long orgId;

    private Long userId;

    /**
     * The name of the role definition.
     */
    private String role;

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRole() {
        return role;
    }

    /**
     * The role is kept by its definition's name, not by an id.
     */
    public void setRole(String role) {
        this.role = role;
    }
}

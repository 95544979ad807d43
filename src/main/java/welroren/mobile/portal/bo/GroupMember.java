/*
 * Ties one SecSign ID to a group through the group's id.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A member of a {@link SecSignIdGroup}.
 */
public class GroupMember extends BusinessObject {

    /**
     * Write-only here; the group's own members array holds plain SecSign ID strings rather than
     * these objects.
     */
    private Long groupId;

    private String secSignId;

    public void setGroupId(Long groupId) { this.groupId = groupId; }

    public String getSecSignId() { return secSignId; }

    public void setSecSignId(String secSignId) { this.secSignId = secSignId; }
}

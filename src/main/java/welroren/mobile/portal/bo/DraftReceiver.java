/*
 * Links one SecSign ID to a saved draft under a role. MessageDraft holds these in its receivers
 * array.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A receiver of a draft, by role: 1 to, 2 cc, 3 bcc.
 */
public class DraftReceiver extends BusinessObject {

    private Long draftId;

    private String secSignId;

    private Integer role;

    public void setDraftId(Long draftId) { this.draftId = draftId; }

    public String getSecSignId() { return secSignId; }

    public void setSecSignId(String secSignId) { this.secSignId = secSignId; }

    /**
     * Unboxes the Integer field, so calling this while role is null throws NullPointerException;
     * MessageReceiver.getRole returns the Integer instead.
     */
    public int getRole() { return role; }

    public void setRole(Integer role) { this.role = role; }
}

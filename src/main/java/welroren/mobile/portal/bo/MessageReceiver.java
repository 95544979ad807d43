/*
 * Links one SecSign ID to a message under a role. SdeMessage holds these in its receivers array.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.BusinessObject;

/**
 * A receiver of a message copy, by role: 1 to, 2 cc, 3 bcc.
 */
public class MessageReceiver extends BusinessObject {

    private Long messageId;

    private String secSignId;

    private Integer role;

    public void setMessageId(Long messageId) { this.messageId = messageId; }

    public String getSecSignId() { return secSignId; }

    public void setSecSignId(String secSignId) { this.secSignId = secSignId; }

    /**
     * Returns the boxed value, so an unset role comes back as null rather than throwing.
     */
    public Integer getRole() { return role; }

    public void setRole(Integer role) { this.role = role; }
}

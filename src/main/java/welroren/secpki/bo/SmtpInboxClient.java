package welroren.secpki.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An SMTP client (host name or address) that may deliver documents to an inbox.
 */
public class SmtpInboxClient extends BusinessObject {

    /**
     * The inbox configuration that accepts deliveries from this client.
     */
    private Long inboxConfigId;

    /**
     * A host name or an address kept as text; nothing here resolves or checks it.
     */
    private String address;

    public Long getInboxConfigId() {
        return inboxConfigId;
    }

    public void setInboxConfigId(Long inboxConfigId) {
        this.inboxConfigId = inboxConfigId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}

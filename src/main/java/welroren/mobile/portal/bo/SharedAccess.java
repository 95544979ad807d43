package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A shared-access link: a URL with a secret through which anyone who has it (and its password, if
 * it has one) sees a document, a message or a folder of the donor for the retention period.
 */
public class SharedAccess extends BusinessObject {

    private String secret;

    private String password;

    /**
     * The donor: the SecSign ID that shares the content.
     */
    private String sender;

    private Long documentId;

    private Long messageId;

    private Long folderId;

    private String name;

    private String url;

    /**
     * Whether the visitor may write (complete access).
     */
    private Boolean canWrite;

    /**
     * Minutes from the creation that the link is valid.
     */
    private Integer retentionPeriod;

    private Date creationDate;

    public String getSecret() { return secret; }

    public void setSecret(String secret) { this.secret = secret; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public String getSender() { return sender; }

    public void setSender(String sender) { this.sender = sender; }

    /**
     * Same field as getSender, under the donor name.
     */
    public String getDonorSecSignId() { return sender; }

    public Long getDocumentId() { return documentId; }

    public void setDocumentId(Long documentId) { this.documentId = documentId; }

    public Long getMessageId() { return messageId; }

    public void setMessageId(Long messageId) { this.messageId = messageId; }

    public Long getFolderId() { return folderId; }

    public void setFolderId(Long folderId) { this.folderId = folderId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    /**
     * Only an explicit TRUE gives complete access; null counts as none.
     */
    public boolean hasCompleteAccess() { return Boolean.TRUE.equals(canWrite); }

    public void setCanWrite(Boolean canWrite) { this.canWrite = canWrite; }

    /**
     * An unset period reads 0, so such a link is never valid.
     */
    public int getRetentionPeriod() { return retentionPeriod == null ? 0 : retentionPeriod; }

    public void setRetentionPeriod(Integer retentionPeriod) { this.retentionPeriod = retentionPeriod; }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    /**
     * @return whether the retention period has not passed yet.
     */
    public boolean isValid() {
        // Valid while now is before creation plus the period; e.g. 30 minutes after a 10:00
        // creation ends at 10:30, itself excluded. The long literal keeps the product from
        // overflowing int; no creation date means invalid.
        return creationDate != null && creationDate.getTime() + getRetentionPeriod() * 60000L > System.currentTimeMillis();
    }
}

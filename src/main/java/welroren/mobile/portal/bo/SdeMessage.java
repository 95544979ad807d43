/*
 * Holds one owner's copy of a message in a folder, with sender, subject, body bytes, the message
 * it replies to, label and dates. The read state has no plain getter; it surfaces only through
 * getFlags, which wraps it in a MessageFlags. Receivers and attachments are transient arrays set
 * on the loaded object; a deserialized copy has neither until they are set again.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignersigg.PortalItem;

/**
 * A message in a folder: each receiver gets his copy in his inbox, the sender his in his sent
 * messages; the copies share the receivers' list.
 */
public class SdeMessage extends BusinessObject implements PortalItem {

    private Long folderId;

    /**
     * The SecSign ID that owns this copy.
     */
    private String owner;

    private String sender;

    private String subject;

    private byte[] text;

    /**
     * The id of the message this one answers.
     */
    private Long replyToId;

    private Integer label;

    /**
     * Three states: null for not recorded, plus true and false.
     */
    private Boolean read;

    private Date creationDate;

    /**
     * Dates the move to the trash.
     */
    private Date deletionDate;

    /**
     * transient, so Java serialization drops the receivers list.
     */
    private transient MessageReceiver[] receivers;

    private transient SdeDocument[] documents;

    public Long getFolderId() { return folderId; }

    public void setFolderId(Long folderId) { this.folderId = folderId; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public String getSender() { return sender; }

    public void setSender(String sender) { this.sender = sender; }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public byte[] getText() { return text; }

    public void setText(byte[] text) { this.text = text; }

    public Long getReplyToId() { return replyToId; }

    public void setReplyToId(Long replyToId) { this.replyToId = replyToId; }

    public Integer getLabel() { return label; }

    public void setLabel(Integer label) { this.label = label; }

    public void setRead(Boolean read) { this.read = read; }

    /**
     * Returns null when read is null, else a new MessageFlags; for example read false yields flags
     * whose isRead is false, so callers can tell unread from unknown.
     */
    public MessageFlags getFlags() { return read == null ? null : new MessageFlags(read); }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public Date getDeletionDate() { return deletionDate; }

    public void setDeletionDate(Date deletionDate) { this.deletionDate = deletionDate; }

    public MessageReceiver[] getReceivers() { return receivers; }

    public void setReceivers(MessageReceiver[] receivers) { this.receivers = receivers; }

    public SdeDocument[] getDocuments() { return documents; }

    public void setDocuments(SdeDocument[] documents) { this.documents = documents; }
}

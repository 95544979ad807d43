/*
 * Holds an unsent message of its owner: subject, body bytes, the answered message, and the
 * attachment ids as one comma-separated string. Receivers and attached documents sit in transient
 * arrays that are set on the loaded object beside the stored fields. fileIds and the documents
 * array are separate fields with separate setters, so nothing here keeps them in step.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A message that its author saved without sending it, in his drafts folder.
 */
public class MessageDraft extends BusinessObject {

    private String owner;

    /**
     * The message that the draft answers, 0 for none.
     */
    private Long messageId;

    private String subject;

    /**
     * The body is kept as raw bytes with no encoding fixed by this class.
     */
    private byte[] text;

    /**
     * The ids of the attached documents, comma separated.
     */
    private String fileIds;

    private Date creationDate;

    /**
     * transient, so Java serialization of a draft leaves out its receivers; they must be set again
     * after deserializing.
     */
    private transient DraftReceiver[] receivers;

    /**
     * Also transient; after deserializing only fileIds still names the attachments.
     */
    private transient SdeDocument[] documents;

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public Long getMessageId() { return messageId; }

    public void setMessageId(Long messageId) { this.messageId = messageId; }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public byte[] getText() { return text; }

    public void setText(byte[] text) { this.text = text; }

    public String getFileIds() { return fileIds; }

    public void setFileIds(String fileIds) { this.fileIds = fileIds; }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public DraftReceiver[] getReceivers() { return receivers; }

    public void setReceivers(DraftReceiver[] receivers) { this.receivers = receivers; }

    public SdeDocument[] getDocuments() { return documents; }

    public void setDocuments(SdeDocument[] documents) { this.documents = documents; }
}

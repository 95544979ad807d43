/*
 * Stores a note by a sender on a portal item, with its text bytes, creation date and whether the
 * item's owner has read it. Both a folder id and a document id can be set; which one is filled
 * tells what the note is on.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * A note that a SecSign ID wrote on a folder or a document.
 */
public class Note extends BusinessObject {

    /**
     * Set for a note on a folder; documentId covers the document case.
     */
    private Long folderId;

    private Long documentId;

    private String sender;

    /**
     * Kept as raw bytes; this class fixes no text encoding.
     */
    private byte[] text;

    private Date creationDate;

    /**
     * Whether the owner of the item has read it.
     */
    private Boolean read;

    public Long getFolderId() { return folderId; }

    public void setFolderId(Long folderId) { this.folderId = folderId; }

    public Long getDocumentId() { return documentId; }

    public void setDocumentId(Long documentId) { this.documentId = documentId; }

    public String getSender() { return sender; }

    public void setSender(String sender) { this.sender = sender; }

    public byte[] getText() { return text; }

    public void setText(byte[] text) { this.text = text; }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    /**
     * Boolean.TRUE.equals maps both null and false to false, so a note whose flag was never stored
     * reads as unread.
     */
    public boolean isRead() { return Boolean.TRUE.equals(read); }

    public void setRead(Boolean read) { this.read = read; }
}

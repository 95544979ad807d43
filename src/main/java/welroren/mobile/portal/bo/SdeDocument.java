package welroren.mobile.portal.bo;

import java.util.Date;
import java.util.List;

import welroren.secsignerext.BusinessObject;
import welroren.secsignersigg.HashValue;
import welroren.secsignersigg.PortalItem;

/**
 * A document in a folder of the portal store, or an attachment of a message. A new version of a
 * document is a document of its own that names the first version.
 */
public class SdeDocument extends BusinessObject implements PortalItem {

    /**
     * A document sits in a folder or is attached to a message, by folderId or messageId.
     */
    private Long folderId;

    private Long messageId;

    private String name;

    private Long size;

    /**
     * The SecSign ID that owns the document (the owner of its folder).
     */
    private String owner;

    private String creator;

    private String sender;

    private Integer label;

    /**
     * Content and hash arrays are kept and returned as is, without copies.
     */
    private byte[] content;

    private byte[] contentHash;

    /**
     * The hash that the portal shows: the signature's hash of a signed upload, else the content hash.
     */
    private byte[] hashValue;

    private Date creationDate;

    private Date deletionDate;

    /**
     * Boxed and may be null; unboxing an unset version throws NullPointerException.
     */
    private Integer version;

    private Long firstVersionId;

    /**
     * Transient notes, links and status are lost on Java serialization and stay null until set.
     */
    private transient Note[] notes;

    private transient List<SharedAccess> links;

    private transient DocStatus status;

    public Long getFolderId() { return folderId; }

    public void setFolderId(Long folderId) { this.folderId = folderId; }

    public Long getMessageId() { return messageId; }

    public void setMessageId(Long messageId) { this.messageId = messageId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Long getSize() { return size; }

    public void setSize(Long size) { this.size = size; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public String getCreator() { return creator; }

    public void setCreator(String creator) { this.creator = creator; }

    public String getSender() { return sender; }

    public void setSender(String sender) { this.sender = sender; }

    public Integer getLabel() { return label; }

    public void setLabel(Integer label) { this.label = label; }

    public byte[] getContent() { return content; }

    public void setContent(byte[] content) { this.content = content; }

    public byte[] getContentHash() { return contentHash; }

    public void setContentHash(byte[] contentHash) { this.contentHash = contentHash; }

    /**
     * Set the signature's hash for a signed upload, else the content hash; getHashSig reads it.
     */
    public void setHashValue(byte[] hashValue) { this.hashValue = hashValue; }

    /**
     * @return the stored hash of the document, or null before one is stored.
     */
    public DocHashSig getHashSig() {
        // No stored hash means no DocHashSig; contentHash alone does not make one.
        if (hashValue == null) return null;
        DocHashSig sig = new DocHashSig();
        // The content hash may still be null here; only hashValue is checked.
        sig.setContentHash(contentHash);
        // Wraps the shown hash, which for a signed upload is the signature's hash, not the content
        // hash.
        sig.setHashValue(new HashValue(hashValue));
        return sig;
    }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public Date getDeletionDate() { return deletionDate; }

    public void setDeletionDate(Date deletionDate) { this.deletionDate = deletionDate; }

    public Integer getVersion() { return version; }

    public void setVersion(Integer version) { this.version = version; }

    public Long getFirstVersionId() { return firstVersionId; }

    public void setFirstVersionId(Long firstVersionId) { this.firstVersionId = firstVersionId; }

    public Note[] getNotes() { return notes; }

    public void setNotes(Note[] notes) { this.notes = notes; }

    public List<SharedAccess> getLinks() { return links; }

    public void setLinks(List<SharedAccess> links) { this.links = links; }

    public DocStatus getStatus() { return status; }

    public void setStatus(DocStatus status) { this.status = status; }
}

package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * The access that the owner of a folder gave another SecSign ID (the receiver), or everyone (a
 * public folder, no receiver). The receiver accepts or denies the invitation.
 */
public class FolderAccess extends BusinessObject {

    private Long folderId;

    /**
     * The owner of the folder who gave the access.
     */
    private String owner;

    private String receiver;

    /**
     * 0 invited, 1 accepted.
     */
    private Integer acceptState;

    /**
     * True for a public folder, whose access has no receiver.
     */
    private Boolean publicFlag;

    private Boolean mayRead;

    private Boolean mayWrite;

    private Boolean mayDelete;

    private Boolean mayShare;

    private Date creationDate;

    /**
     * Transient, so it is lost on Java serialization; folderId still names the folder.
     */
    private transient Folder folder;

    public Long getFolderId() { return folderId; }

    public void setFolderId(Long folderId) { this.folderId = folderId; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public String getReceiver() { return receiver; }

    public void setReceiver(String receiver) { this.receiver = receiver; }

    /**
     * Null before a state is set; only 0 and 1 are named.
     */
    public Integer getAcceptState() { return acceptState; }

    public void setAcceptState(Integer acceptState) { this.acceptState = acceptState; }

    public Boolean getPublicFlag() { return publicFlag; }

    public void setPublicFlag(Boolean publicFlag) { this.publicFlag = publicFlag; }

    /**
     * The rights are boxed and null until setRights runs; unboxing them before then throws
     * NullPointerException.
     */
    public Boolean canRead() { return mayRead; }

    public Boolean canWrite() { return mayWrite; }

    public Boolean canDelete() { return mayDelete; }

    public Boolean canShare() { return mayShare; }

    /**
     * Sets all four rights at once; there is no setter for a single right.
     */
    public void setRights(boolean read, boolean write, boolean delete, boolean share) {
        mayRead = read;
        mayWrite = write;
        mayDelete = delete;
        mayShare = share;
    }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public Folder getFolder() { return folder; }

    public void setFolder(Folder folder) { this.folder = folder; }
}

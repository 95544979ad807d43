package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;
import welroren.secsignersigg.PortalItem;

/**
 * A folder of a SecSign ID's portal store. Its type tells what it is: 2 the inbox, 3 the sent
 * messages, 5 the drafts, 7 a folder of the user, 9 a folder of an API app.
 */
public class Folder extends BusinessObject implements PortalItem {

    private Long parentId;

    /**
     * The SecSign ID that owns the folder.
     */
    private String sender;

    private String name;

    private Long type;

    private Integer label;

    private Integer sortType;

    private Long sortOrder;

    /**
     * When the owner last opened the folder.
     */
    private Date lastSeen;

    private Date creationDate;

    /**
     * When the folder went to the trash; null while it is not deleted.
     */
    private Date deletionDate;

    /**
     * The transient fields are skipped by Java serialization and come back null, or 0 for
     * linkCount.
     */
    private transient FolderAccess[] accesses;

    private transient Note[] notes;

    private transient FolderStatus status;

    /**
     * A primitive int, so an unset count reads 0, not null.
     */
    private transient int linkCount;

    /**
     * Set apart from name; it stays null until set, even when name is set.
     */
    private transient String displayName;

    private transient Long contentSize;

    public Long getParentId() { return parentId; }

    public void setParentId(Long parentId) { this.parentId = parentId; }

    public String getSender() { return sender; }

    public void setSender(String sender) { this.sender = sender; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /**
     * A boxed Long, so compare types with equals, not ==.
     */
    public Long getType() { return type; }

    public void setType(Long type) { this.type = type; }

    public Integer getLabel() { return label; }

    public void setLabel(Integer label) { this.label = label; }

    public Integer getSortType() { return sortType; }

    public void setSortType(Integer sortType) { this.sortType = sortType; }

    public Long getSortOrder() { return sortOrder; }

    public void setSortOrder(Long sortOrder) { this.sortOrder = sortOrder; }

    /**
     * Null makes getFlags return null, as for a folder its owner never opened.
     */
    public void setLastSeen(Date lastSeen) { this.lastSeen = lastSeen; }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public Date getDeletionDate() { return deletionDate; }

    public void setDeletionDate(Date deletionDate) { this.deletionDate = deletionDate; }

    /**
     * @return the API app of the folder; the portal has no API apps, so none.
     */
    public PortalApiApp getApiApp() { return null; }

    /**
     * Returns the stored array itself, so changes by the caller show here.
     */
    public FolderAccess[] getAccesses() { return accesses; }

    public void setAccesses(FolderAccess[] accesses) { this.accesses = accesses; }

    public Note[] getNotes() { return notes; }

    public void setNotes(Note[] notes) { this.notes = notes; }

    public FolderStatus getStatus() { return status; }

    public void setStatus(FolderStatus status) { this.status = status; }

    /**
     * @return when the owner last opened the folder, or null before he did.
     */
    public FolderFlags getFlags() { return lastSeen == null ? null : new FolderFlags(lastSeen); }

    public int getLinkCount() { return linkCount; }

    public void setLinkCount(int linkCount) { this.linkCount = linkCount; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getDisplayName() { return displayName; }

    public Long getContentSize() { return contentSize; }

    public void setContentSize(Long contentSize) { this.contentSize = contentSize; }
}

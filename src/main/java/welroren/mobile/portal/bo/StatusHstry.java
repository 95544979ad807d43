package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.BusinessObject;

/**
 * An entry of a SecSign ID's activity history: who changed an item how and when. Change types: 1
 * created, 2 renamed, 3 moved, 4 copied, 5 item added, 6 restored, 7 deleted, 8 shared.
 */
public abstract class StatusHstry extends BusinessObject {

    /**
     * The SecSign ID whose history it is (the owner of the item).
     */
    private String owner;

    private String name;

    /**
     * One of the change types in the class comment; boxed and may be null.
     */
    private Integer changeType;

    /**
     * The SecSign ID that made the change, which may differ from the owner.
     */
    private String modifiedBy;

    /**
     * When the change happened; DocStatus and FolderStatus report it as the modification date.
     */
    private Date date;

    private String detail;

    /**
     * @return 0 for a folder entry, 3 for a document entry.
     */
    public abstract int getHistoryType();

    public void setOwner(String owner) { this.owner = owner; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Integer getChangeType() { return changeType; }

    public void setChangeType(Integer changeType) { this.changeType = changeType; }

    public String getModifiedBy() { return modifiedBy; }

    public void setModifiedBy(String modifiedBy) { this.modifiedBy = modifiedBy; }

    public Date getDate() { return date; }

    public void setDate(Date date) { this.date = date; }

    public String getDetail() { return detail; }

    public void setDetail(String detail) { this.detail = detail; }
}

/*
 * Read-only view of a folder's latest history entry, passing each getter straight through to the
 * wrapped FolderStatusHstry.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

/**
 * The last change of a folder, from its history.
 */
public class FolderStatus {

    /**
     * Each getter dereferences this, so a null argument to the constructor fails only on the first
     * getter call.
     */
    private final FolderStatusHstry last;

    public FolderStatus(FolderStatusHstry last) { this.last = last; }

    public Date getModificationDate() { return last.getDate(); }

    public String getModifiedBy() { return last.getModifiedBy(); }

    public Integer getChangeType() { return last.getChangeType(); }

    public Integer getCount() { return last.getCount(); }
}

package welroren.mobile.portal.bo;

import java.util.Date;

/**
 * The owner's flags of a folder: when he last opened it.
 */
public class FolderFlags {

    /**
     * Never null when built by Folder.getFlags, which returns null instead.
     */
    private final Date lastSeen;

    public FolderFlags(Date lastSeen) { this.lastSeen = lastSeen; }

    public Date getLastSeen() { return lastSeen; }
}

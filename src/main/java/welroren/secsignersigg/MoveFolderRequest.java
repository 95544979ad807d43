/*
 * Holds a parsed folder move request. The base class reads the client version and session cookie
 * first, then readFields takes the two ids, which the getters return unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2019 of the binary portal protocol: folderId, targetFolderId.
 */
public class MoveFolderRequest extends PortalApiDesktopRequest {

    private long folderId;

    private long targetFolderId;

    public MoveFolderRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The body carries the moved folder before its target, so these reads must stay in this
        // order.
        folderId = reader.readLong();
        targetFolderId = reader.readLong();
    }

    public long getFolderId() {
        return folderId;
    }

    public long getTargetFolderId() {
        return targetFolderId;
    }
}

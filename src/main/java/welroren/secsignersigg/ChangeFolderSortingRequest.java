/*
 * Carries a portal request's folder id and the new sort column and direction for that folder,
 * which readFields takes from the body in that order.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2097 of the binary portal protocol: folderId, sortColumn, sortDirection.
 */
public class ChangeFolderSortingRequest extends PortalApiDesktopRequest {

    private long folderId;

    private int sortColumn;

    private int sortDirection;

    public ChangeFolderSortingRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The body holds a long and then two ints; each read takes the next value, so the reads
        // must stay in this order.
        folderId = reader.readLong();
        sortColumn = reader.readInt();
        sortDirection = reader.readInt();
    }

    public long getFolderId() {
        return folderId;
    }

    public int getSortColumn() {
        return sortColumn;
    }

    public int getSortDirection() {
        return sortDirection;
    }
}

/*
 * Holds a parsed request that moves documents and folders in one call. Once the base class has
 * read the client version and session cookie, readFields takes the fields in wire order, and the
 * getters return them unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2027 of the binary portal protocol: docIds, folderIds, sourceFolderId, targetFolderId, moveMode.
 */
public class MoveItemRequest extends PortalApiDesktopRequest {

    private long[] docIds;

    private long[] folderIds;

    private long sourceFolderId;

    private long targetFolderId;

    private int moveMode;

    public MoveItemRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The two id arrays come first, then the source and target folder ids, then the mode.
        // Reordering these reads would misread every later field.
        docIds = reader.readLongs();
        folderIds = reader.readLongs();
        sourceFolderId = reader.readLong();
        targetFolderId = reader.readLong();
        moveMode = reader.readInt();
    }

    public long[] getDocIds() {
        return docIds;
    }

    public long[] getFolderIds() {
        return folderIds;
    }

    public long getSourceFolderId() {
        return sourceFolderId;
    }

    public long getTargetFolderId() {
        return targetFolderId;
    }

    public int getMoveMode() {
        return moveMode;
    }
}

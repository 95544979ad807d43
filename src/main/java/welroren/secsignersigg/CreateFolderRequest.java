/*
 * Carries the parent folder id and the name of the folder that a portal request asks to create.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2013 of the binary portal protocol: parentFolderId, folderName.
 */
public class CreateFolderRequest extends PortalApiDesktopRequest {

    private long parentFolderId;

    private String folderName;

    public CreateFolderRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The parent id is read first, as a long, and the name second; the order must match the
        // body.
        parentFolderId = reader.readLong();
        folderName = reader.readString();
    }

    public long getParentFolderId() {
        return parentFolderId;
    }

    public String getFolderName() {
        return folderName;
    }
}

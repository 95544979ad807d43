/*
 * Reads the body of a folder-rename request of the binary protocol.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2017 of the binary portal protocol: folderId, newName.
 */
public class RenameFolderRequest extends PortalApiDesktopRequest {

    private long folderId;

    private String newName;

    public RenameFolderRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The folder id is read before the new name, the order in which the client writes them.
        folderId = reader.readLong();
        newName = reader.readString();
    }

    public long getFolderId() {
        return folderId;
    }

    public String getNewName() {
        return newName;
    }
}

/*
 * Carries a parent folder id and a list of folder paths that a portal request asks to create below
 * that folder.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2075 of the binary portal protocol: parentFolderId, folderPaths.
 */
public class CreateFolderHierarchyRequest extends PortalApiDesktopRequest {

    private long parentFolderId;

    private String[] folderPaths;

    public CreateFolderHierarchyRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        parentFolderId = reader.readLong();
        // The paths follow the long parent id in the body and arrive as one string array.
        folderPaths = reader.readStrings();
    }

    public long getParentFolderId() {
        return parentFolderId;
    }

    public String[] getFolderPaths() {
        return folderPaths;
    }
}

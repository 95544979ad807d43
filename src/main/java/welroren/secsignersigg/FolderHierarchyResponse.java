package welroren.secsignersigg;

/**
 * Response 2076 of the binary portal protocol: the status, folderIds.
 */
public class FolderHierarchyResponse extends PortalMessage {

    public FolderHierarchyResponse(int status, long[] folderIds) {
        // Message type 2076, version 1. The folder ids follow the status.
        super(2076, 1);
        setStatusValue(status);
        add(folderIds);
    }
}

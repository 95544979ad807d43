package welroren.secsignersigg;

/**
 * Response 2014 of the binary portal protocol: the status, folderId.
 */
public class CreateFolderResponse extends PortalMessage {

    public CreateFolderResponse(int status, long folderId) {
        // Type 2014, version 1. The status goes first, then the new folder id.
        super(2014, 1);
        setStatusValue(status);
        add(folderId);
    }
}

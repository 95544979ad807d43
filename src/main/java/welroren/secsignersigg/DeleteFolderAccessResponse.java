package welroren.secsignersigg;

/**
 * Response 2040 of the binary portal protocol: the status.
 */
public class DeleteFolderAccessResponse extends PortalMessage {

    public DeleteFolderAccessResponse(int status) {
        // Type 2040, version 1. The status is the whole content.
        super(2040, 1);
        setStatusValue(status);
    }
}

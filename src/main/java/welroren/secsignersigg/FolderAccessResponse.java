package welroren.secsignersigg;

/**
 * Response 2038 of the binary portal protocol: the status.
 */
public class FolderAccessResponse extends PortalMessage {

    public FolderAccessResponse(int status) {
        // Message type 2038, version 1. The status is its only field.
        super(2038, 1);
        setStatusValue(status);
    }
}

package welroren.secsignersigg;

/**
 * Response 2032 of the binary portal protocol: the status.
 */
public class DeleteSharedLinkResponse extends PortalMessage {

    public DeleteSharedLinkResponse(int status) {
        // Type 2032, version 1. The status alone is sent.
        super(2032, 1);
        setStatusValue(status);
    }
}

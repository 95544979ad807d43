package welroren.secsignersigg;

/**
 * Response 2072 of the binary portal protocol: the status.
 */
public class DeleteDraftResponse extends PortalMessage {

    public DeleteDraftResponse(int status) {
        // Type 2072, version 1. Only the status is sent.
        super(2072, 1);
        setStatusValue(status);
    }
}

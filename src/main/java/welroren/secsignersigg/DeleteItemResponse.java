package welroren.secsignersigg;

/**
 * Response 2016 of the binary portal protocol: the status.
 */
public class DeleteItemResponse extends PortalMessage {

    public DeleteItemResponse(int status) {
        // Type 2016, version 1. Only the status follows.
        super(2016, 1);
        setStatusValue(status);
    }
}

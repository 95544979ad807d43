package welroren.secsignersigg;

/**
 * Response 2020 of the binary portal protocol: the status.
 */
public class MoveFolderResponse extends PortalMessage {

    public MoveFolderResponse(int status) {
        super(2020, 1);
        // Only the status is sent; no fields follow.
        setStatusValue(status);
    }
}

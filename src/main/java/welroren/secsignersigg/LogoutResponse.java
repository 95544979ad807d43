package welroren.secsignersigg;

/**
 * Response 2094 of the binary portal protocol: the status.
 */
public class LogoutResponse extends PortalMessage {

    public LogoutResponse(int status) {
        super(2094, 1);
        // Only the status is sent; no fields follow.
        setStatusValue(status);
    }
}

package welroren.secsignersigg;

/**
 * Response 2090 of the binary portal protocol: the status.
 */
public class SecSignIdDetailsResponse extends PortalMessage {

    public SecSignIdDetailsResponse(int status) {
        // Message type 2090, version 1; only the status is written.
        super(2090, 1);
        setStatusValue(status);
    }
}

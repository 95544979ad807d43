package welroren.secsignersigg;

/**
 * Response 2007 of the binary portal protocol: the status.
 */
public class CancelAuthSessionResponse extends PortalMessage {

    public CancelAuthSessionResponse(int status) {
        // Message type 2007; the status is the only content this response adds.
        super(2007, 1);
        setStatusValue(status);
    }
}

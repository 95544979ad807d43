package welroren.secsignersigg;

/**
 * Response 2092 of the binary portal protocol: the status.
 */
public class ConfirmEmailResponse extends PortalMessage {

    public ConfirmEmailResponse(int status) {
        super(2092, 1);
        setStatusValue(status);
    }
}

package welroren.secsignersigg;

/**
 * Response 2042 of the binary portal protocol: the status.
 */
public class SendEmailResponse extends PortalMessage {

    public SendEmailResponse(int status) {
        // Fixed type 2042, version 1, whatever request it answers; the status is the whole
        // content.
        super(2042, 1);
        setStatusValue(status);
    }
}

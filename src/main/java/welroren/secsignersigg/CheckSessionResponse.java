package welroren.secsignersigg;

/**
 * Response 2100 of the binary portal protocol: the status, valid, secSignId.
 */
public class CheckSessionResponse extends PortalMessage {

    public CheckSessionResponse(int status, boolean valid, String secSignId) {
        super(2100, 1);
        setStatusValue(status);
        // After the status come valid, then secSignId, in this order.
        add(valid);
        add(secSignId);
    }
}

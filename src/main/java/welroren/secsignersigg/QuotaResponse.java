package welroren.secsignersigg;

/**
 * Response 2078 of the binary portal protocol: the status, usedBytes, allowedBytes.
 */
public class QuotaResponse extends PortalMessage {

    public QuotaResponse(int status, long usedBytes, long allowedBytes) {
        super(2078, 1);
        setStatusValue(status);
        // Values are added in this order, used bytes before allowed bytes, and a reader must take
        // them in the same order.
        add(usedBytes);
        add(allowedBytes);
    }
}

package welroren.secsignersigg;

/**
 * Response 1003 of the binary portal protocol: the status, remainingStarters.
 */
public class PoolShareResponse extends PortalMessage {

    public PoolShareResponse(int status, int remainingStarters) {
        // Type 1003, version 1. The status comes first, then the count. handlePoolDecryptedShare
        // sends -1 as the count when no share was pooled.
        super(1003, 1);
        setStatusValue(status);
        add(remainingStarters);
    }
}

package welroren.secsignersigg;

/**
 * Response 2086 of the binary portal protocol: the status, secSignIds.
 */
public class FindSecSignIdResponse extends PortalMessage {

    public FindSecSignIdResponse(int status, String[] secSignIds) {
        // Message type 2086, version 1. The ids follow the status.
        super(2086, 1);
        setStatusValue(status);
        add(secSignIds);
    }
}

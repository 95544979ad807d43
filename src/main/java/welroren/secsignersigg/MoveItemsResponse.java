package welroren.secsignersigg;

/**
 * Response 2028 of the binary portal protocol: the status, documentIds.
 */
public class MoveItemsResponse extends PortalMessage {

    public MoveItemsResponse(int status, long[] documentIds) {
        // Message type 2028; the second argument is passed to the base unchanged.
        super(2028, 1);
        // The status is set before the ids so it comes first in the message.
        setStatusValue(status);
        add(documentIds);
    }
}

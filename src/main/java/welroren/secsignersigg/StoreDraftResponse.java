package welroren.secsignersigg;

/**
 * Response 2070 of the binary portal protocol: the status, draftId.
 */
public class StoreDraftResponse extends PortalMessage {

    public StoreDraftResponse(int status, long draftId) {
        super(2070, 1);
        setStatusValue(status);
        // The draft's id is written after the status.
        add(draftId);
    }
}

package welroren.secsignersigg;

/**
 * Response 2098 of the binary portal protocol: the status.
 */
public class ChangeFolderSortingResponse extends PortalMessage {

    public ChangeFolderSortingResponse(int status) {
        // Type 2098 is the answer to request 2097.
        super(2098, 1);
        setStatusValue(status);
    }
}

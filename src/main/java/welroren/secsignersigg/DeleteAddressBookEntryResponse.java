package welroren.secsignersigg;

/**
 * Response 2084 of the binary portal protocol: the status.
 */
public class DeleteAddressBookEntryResponse extends PortalMessage {

    public DeleteAddressBookEntryResponse(int status) {
        // Type 2084, version 1. The message carries only the status.
        super(2084, 1);
        setStatusValue(status);
    }
}

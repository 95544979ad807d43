package welroren.secsignersigg;

/**
 * Response 2082 of the binary portal protocol: the status.
 */
public class AddressBookEntryResponse extends PortalMessage {

    public AddressBookEntryResponse(int status) {
        // Message type 2082; the status set next is the only content this response adds.
        super(2082, 1);
        setStatusValue(status);
    }
}

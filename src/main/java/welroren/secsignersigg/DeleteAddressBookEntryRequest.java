package welroren.secsignersigg;

/**
 * Request 2083 of the binary portal protocol: secSignId.
 */
public class DeleteAddressBookEntryRequest extends ValidateSecSignIdRequest {

    /**
     * Inherits the single secSignId field and its reading from ValidateSecSignIdRequest.
     */
    public DeleteAddressBookEntryRequest(int type, int version) {
        super(type, version);
    }
}

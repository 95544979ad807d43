/*
 * Carries a SecSign ID and the details of its address book entry, both strings, that a portal
 * request sends to create or update the entry.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2081 of the binary portal protocol: secSignId, entryDetails.
 */
public class CreateUpdateAddressBookEntryRequest extends PortalApiDesktopRequest {

    private String secSignId;

    private String entryDetails;

    public CreateUpdateAddressBookEntryRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The ID is read before the details; swapping the two reads would swap the two values.
        secSignId = reader.readString();
        entryDetails = reader.readString();
    }

    public String getSecSignId() {
        return secSignId;
    }

    public String getEntryDetails() {
        return entryDetails;
    }
}

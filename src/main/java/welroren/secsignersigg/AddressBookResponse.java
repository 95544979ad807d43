package welroren.secsignersigg;

import welroren.mobile.portal.bo.AddressBookEntry;

/**
 * Response 2080 of the binary portal protocol: the status, entries.
 */
public class AddressBookResponse extends PortalMessage {

    public AddressBookResponse(int status, AddressBookEntry[] entries) {
        super(2080, 1);
        setStatusValue(status);
        // The entries are added after the status is set, in the order of the array.
        add(entries);
    }
}

package welroren.secsignersigg;

import welroren.mobile.portal.bo.StatusHstry;

/**
 * Response 2106 of the binary portal protocol: the status, entries.
 */
public class UserHistoryResponse extends PortalMessage {

    public UserHistoryResponse(int status, StatusHstry[] entries) {
        // 2106 is the message type. The status is set before the entries are added.
        super(2106, 1);
        setStatusValue(status);
        add(entries);
    }
}

package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderAccess;

/**
 * Response 2048 of the binary portal protocol: the status, accesses.
 */
public class AcceptedFoldersResponse extends PortalMessage {

    public AcceptedFoldersResponse(int status, FolderAccess[] accesses) {
        super(2048, 1);
        // The status is set before the accesses are added, in the order the message lists its
        // fields.
        setStatusValue(status);
        add(accesses);
    }
}

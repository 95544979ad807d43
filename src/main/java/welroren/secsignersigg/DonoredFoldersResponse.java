package welroren.secsignersigg;

import welroren.mobile.portal.bo.FolderAccess;

/**
 * Response 2096 of the binary portal protocol: the status, accesses.
 */
public class DonoredFoldersResponse extends PortalMessage {

    public DonoredFoldersResponse(int status, FolderAccess[] accesses) {
        // Type 2096, version 1. The status comes first, then the access array.
        super(2096, 1);
        setStatusValue(status);
        add(accesses);
    }
}

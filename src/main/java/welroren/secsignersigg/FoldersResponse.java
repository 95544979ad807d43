package welroren.secsignersigg;

import welroren.mobile.portal.bo.Folder;

/**
 * Response 2010 of the binary portal protocol: the status, folders.
 */
public class FoldersResponse extends PortalMessage {

    public FoldersResponse(int status, Folder[] folders) {
        // Message type 2010, version 1. The folders follow the status.
        super(2010, 1);
        setStatusValue(status);
        add(folders);
    }
}

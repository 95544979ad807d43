package welroren.secsignersigg;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * Response 2030 of the binary portal protocol: the status, link.
 */
public class CreateSharedLinkResponse extends PortalMessage {

    public CreateSharedLinkResponse(int status, SharedAccess link) {
        // Type 2030, version 1. The status comes first, then the created link object.
        super(2030, 1);
        setStatusValue(status);
        add(link);
    }
}

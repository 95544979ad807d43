package welroren.secsignersigg;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * Response 2034 of the binary portal protocol: the status, link.
 */
public class UpdateSharedLinkResponse extends PortalMessage {

    public UpdateSharedLinkResponse(int status, SharedAccess link) {
        super(2034, 1);
        setStatusValue(status);
        // The updated link is written after the status.
        add(link);
    }
}

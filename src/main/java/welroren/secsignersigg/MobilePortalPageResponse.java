package welroren.secsignersigg;

import java.sql.Connection;

/**
 * The portal page for a mobile device.
 */
public class MobilePortalPageResponse extends PortalPageResponse {

    public MobilePortalPageResponse(PortalRequestHandler handler, Connection connection) {
        // Everything is inherited: the page is built as for PortalPageResponse.
        super(handler, connection);
    }
}

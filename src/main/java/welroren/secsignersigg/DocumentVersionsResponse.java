package welroren.secsignersigg;

import welroren.mobile.portal.bo.SdeDocument;

/**
 * Response 2104 of the binary portal protocol: the status, versions.
 */
public class DocumentVersionsResponse extends PortalMessage {

    public DocumentVersionsResponse(int status, SdeDocument[] versions) {
        // Type 2104, version 1. The status comes first, then the version array.
        super(2104, 1);
        setStatusValue(status);
        add(versions);
    }
}

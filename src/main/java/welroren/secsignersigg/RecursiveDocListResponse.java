package welroren.secsignersigg;

import welroren.mobile.portal.bo.SdeDocument;

/**
 * Response 2074 of the binary portal protocol: the status, documents.
 */
public class RecursiveDocListResponse extends PortalMessage {

    public RecursiveDocListResponse(int status, SdeDocument[] documents) {
        super(2074, 1);
        setStatusValue(status);
        // The documents are added as one array value after the status, in the order given.
        add(documents);
    }
}

package welroren.secsignersigg;

import welroren.mobile.portal.bo.MessageDraft;

/**
 * Response 2066 of the binary portal protocol: the status, drafts.
 */
public class DraftListResponse extends PortalMessage {

    public DraftListResponse(int status, MessageDraft[] drafts) {
        // Type 2066, version 1. The status comes first, then the draft array.
        super(2066, 1);
        setStatusValue(status);
        add(drafts);
    }
}

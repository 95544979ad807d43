package welroren.secsignersigg;

import welroren.mobile.portal.bo.MessageDraft;

/**
 * Response 2068 of the binary portal protocol: the status, draft.
 */
public class DraftResponse extends PortalMessage {

    public DraftResponse(int status, MessageDraft draft) {
        // Type 2068, version 1. The status comes first, then one draft.
        super(2068, 1);
        setStatusValue(status);
        add(draft);
    }
}

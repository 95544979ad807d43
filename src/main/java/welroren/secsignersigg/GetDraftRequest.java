/*
 * Carries one draft id, read by readFields as an eight-byte big-endian long from the message body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2067 of the binary portal protocol: draftId.
 */
public class GetDraftRequest extends PortalApiDesktopRequest {

    private long draftId;

    public GetDraftRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // A body shorter than eight bytes throws ParseException.
        draftId = reader.readLong();
    }

    public long getDraftId() {
        return draftId;
    }
}

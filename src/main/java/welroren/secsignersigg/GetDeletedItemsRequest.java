package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2025 of the binary portal protocol (no fields beyond the session cookie).
 */
public class GetDeletedItemsRequest extends PortalApiDesktopRequest {

    public GetDeletedItemsRequest(int type, int version) {
        super(type, version);
    }

    /**
     * Nothing to read, because the request has no fields of its own.
     */
    @Override
    protected void readFields(MessageReader reader) throws ParseException {
    }
}

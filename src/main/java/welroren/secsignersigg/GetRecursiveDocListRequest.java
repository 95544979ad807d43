/*
 * Carries one folder id, read by readFields as an eight-byte big-endian long from the message
 * body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2073 of the binary portal protocol: folderId.
 */
public class GetRecursiveDocListRequest extends PortalApiDesktopRequest {

    private long folderId;

    public GetRecursiveDocListRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // A body shorter than eight bytes throws ParseException.
        folderId = reader.readLong();
    }

    public long getFolderId() {
        return folderId;
    }
}

/*
 * Carries one document id, read by readFields as an eight-byte big-endian long from the message
 * body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2103 of the binary portal protocol: docId.
 */
public class GetDocumentVersionsRequest extends PortalApiDesktopRequest {

    private long docId;

    public GetDocumentVersionsRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // A body shorter than eight bytes throws ParseException.
        docId = reader.readLong();
    }

    public long getDocId() {
        return docId;
    }
}

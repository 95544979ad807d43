/*
 * Carries a document id plus a part count and a part size, which readFields reads from the message
 * body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2058 of the binary portal protocol: docId, partCount, partSize.
 */
public class InitiateDownloadRequest extends PortalApiDesktopRequest {

    private long docId;

    private int partCount;

    private int partSize;

    public InitiateDownloadRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The body holds sixteen bytes in this order: the eight-byte doc id, then part count and
        // part size as four-byte ints; the order must match the sender.
        docId = reader.readLong();
        partCount = reader.readInt();
        partSize = reader.readInt();
    }

    public long getDocId() {
        return docId;
    }

    public int getPartCount() {
        return partCount;
    }

    public int getPartSize() {
        return partSize;
    }
}

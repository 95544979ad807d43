package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2101 of the binary portal protocol: docId.
 */
public class DownloadSmallDocRequest extends PortalApiDesktopRequest {

    private long docId;

    public DownloadSmallDocRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        docId = reader.readLong();
    }

    public long getDocId() {
        return docId;
    }
}

/*
 * Carries a folder id and an int of content options, which readFields reads from the message body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2011 of the binary portal protocol: folderId, contentOptions.
 */
public class GetFolderContentRequest extends PortalApiDesktopRequest {

    private long folderId;

    private int contentOptions;

    public GetFolderContentRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The reads follow the wire order of an eight-byte id and then four bytes of options;
        // swapping the reads would misparse both values.
        folderId = reader.readLong();
        contentOptions = reader.readInt();
    }

    public long getFolderId() {
        return folderId;
    }

    public int getContentOptions() {
        return contentOptions;
    }
}

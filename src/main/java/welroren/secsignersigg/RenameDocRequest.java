/*
 * Reads the body of a document-rename request of the binary protocol.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2021 of the binary portal protocol: docId, newName.
 */
public class RenameDocRequest extends PortalApiDesktopRequest {

    private long docId;

    private String newName;

    public RenameDocRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The document id comes first and the new name second, the order in which the client
        // writes them.
        docId = reader.readLong();
        newName = reader.readString();
    }

    public long getDocId() {
        return docId;
    }

    public String getNewName() {
        return newName;
    }
}

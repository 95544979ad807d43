/*
 * Decodes a document upload sent in one message: readFields reads the target folder id, file name,
 * MIME type, the document's bytes, a creation time and a checksum, in that order, and the getters
 * return them unchanged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2055 of the binary portal protocol: folderId, fileName, mimeType, docData, creationTime, checksum.
 */
public class UploadSmallDocRequest extends PortalApiDesktopRequest {

    private long folderId;

    private String fileName;

    private String mimeType;

    private byte[] docData;

    private long creationTime;

    private byte[] checksum;

    public UploadSmallDocRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // Each read takes the next value from the reader, so reordering these lines misassigns
        // fields; docData and checksum are both byte arrays, so their types would not reveal a
        // swap.
        folderId = reader.readLong();
        fileName = reader.readString();
        mimeType = reader.readString();
        docData = reader.readBytes();
        creationTime = reader.readLong();
        checksum = reader.readBytes();
    }

    public long getFolderId() {
        return folderId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getDocData() {
        return docData;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public byte[] getChecksum() {
        return checksum;
    }
}

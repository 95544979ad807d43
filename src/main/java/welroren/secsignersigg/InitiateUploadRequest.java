/*
 * Carries the details of a file to be uploaded into a folder: its name, mime type, size, creation
 * time and a checksum. readFields fills all six fields in one pass from the message body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2049 of the binary portal protocol: folderId, fileName, mimeType, fileSize, creationTime, checksum.
 */
public class InitiateUploadRequest extends PortalApiDesktopRequest {

    private long folderId;

    private String fileName;

    private String mimeType;

    private long fileSize;

    private long creationTime;

    private byte[] checksum;

    public InitiateUploadRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // This follows the wire order: the long folder id, then name and mime type each as a
        // four-byte length plus UTF-8 bytes, then the size and time longs, then the checksum.
        folderId = reader.readLong();
        fileName = reader.readString();
        mimeType = reader.readString();
        fileSize = reader.readLong();
        creationTime = reader.readLong();
        // The checksum is null for a negative length, and a length beyond the remaining bytes
        // throws ParseException.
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

    public long getFileSize() {
        return fileSize;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public byte[] getChecksum() {
        return checksum;
    }
}

/*
 * Decodes one part of a document upload: readFields reads the object key, the part's number and
 * its raw bytes, in that order, and the getters expose them.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2051 of the binary portal protocol: objectKey, partNumber, partData.
 */
public class UploadDocPartRequest extends PortalApiDesktopRequest {

    private String objectKey;

    private int partNumber;

    private byte[] partData;

    public UploadDocPartRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        objectKey = reader.readString();
        partNumber = reader.readInt();
        partData = reader.readBytes();
    }

    public String getObjectKey() {
        return objectKey;
    }

    public int getPartNumber() {
        return partNumber;
    }

    /**
     * Returns the array stored at parse time itself, not a copy, so a caller that changes it
     * changes this request's data.
     */
    public byte[] getPartData() {
        return partData;
    }
}

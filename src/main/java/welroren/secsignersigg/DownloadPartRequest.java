/*
 * Decodes request 2060 into an object key and a part number. DownloadPartResponse carries a part
 * number alongside the part's data.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2060 of the binary portal protocol: objectKey, partNumber.
 */
public class DownloadPartRequest extends PortalApiDesktopRequest {

    private String objectKey;

    private int partNumber;

    public DownloadPartRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The key string comes before the int part number, in wire order.
        objectKey = reader.readString();
        partNumber = reader.readInt();
    }

    public String getObjectKey() {
        return objectKey;
    }

    public int getPartNumber() {
        return partNumber;
    }
}

/*
 * Carries the two body fields of a portal request: the key of an object and whether the request
 * concerns its upload or its download.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2056 of the binary portal protocol: objectKey, upload.
 */
public class CancelUploadDownloadRequest extends PortalApiDesktopRequest {

    private String objectKey;

    private boolean upload;

    public CancelUploadDownloadRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        // The key is read before the flag, matching their order in the body.
        objectKey = reader.readString();
        upload = reader.readBoolean();
    }

    public String getObjectKey() {
        return objectKey;
    }

    public boolean isUpload() {
        return upload;
    }
}

/*
 * Carries the object key of a portal request that ends an upload; readFields reads just this one
 * string from the body.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Request 2053 of the binary portal protocol: objectKey.
 */
public class CompleteUploadRequest extends PortalApiDesktopRequest {

    private String objectKey;

    public CompleteUploadRequest(int type, int version) {
        super(type, version);
    }

    @Override
    protected void readFields(MessageReader reader) throws ParseException {
        objectKey = reader.readString();
    }

    public String getObjectKey() {
        return objectKey;
    }
}

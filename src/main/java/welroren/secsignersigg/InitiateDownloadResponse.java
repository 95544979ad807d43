package welroren.secsignersigg;

/**
 * Response 2059 of the binary portal protocol: the status, objectKey, fileName, fileSize, partCount.
 */
public class InitiateDownloadResponse extends PortalMessage {

    public InitiateDownloadResponse(int status, String objectKey, String fileName, long fileSize, int partCount) {
        super(2059, 1);
        // Fields are written in the order they are added, so this order is the wire order.
        setStatusValue(status);
        add(objectKey);
        add(fileName);
        add(fileSize);
        add(partCount);
    }
}

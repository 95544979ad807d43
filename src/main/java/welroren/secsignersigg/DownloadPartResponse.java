package welroren.secsignersigg;

/**
 * Response 2061 of the binary portal protocol: the status, partNumber, data.
 */
public class DownloadPartResponse extends PortalMessage {

    public DownloadPartResponse(int status, int partNumber, byte[] data) {
        // Type 2061, version 1. The part number comes before its data.
        super(2061, 1);
        setStatusValue(status);
        add(partNumber);
        add(data);
    }
}

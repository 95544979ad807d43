package welroren.secsignersigg;

/**
 * Response 2102 of the binary portal protocol: the status, fileName, data.
 */
public class DownloadSmallDocResponse extends PortalMessage {

    public DownloadSmallDocResponse(int status, String fileName, byte[] data) {
        // Type 2102, version 1. The file name comes before the data.
        super(2102, 1);
        setStatusValue(status);
        add(fileName);
        add(data);
    }
}

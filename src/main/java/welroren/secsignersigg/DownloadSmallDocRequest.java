package welroren.secsignersigg;

/**
 * Request 2101 of the binary portal protocol: docId.
 */
public class DownloadSmallDocRequest extends GetDocumentVersionsRequest {

    /**
     * Inherits the docId field and its reading from GetDocumentVersionsRequest.
     */
    public DownloadSmallDocRequest(int type, int version) {
        super(type, version);
    }
}

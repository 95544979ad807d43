package welroren.secsignersigg;

/**
 * Response 2054 of the binary portal protocol, the result of an upload or a sent message and the
 * error reply to every request: the status, the id of the new document (0 for none), the error
 * description (empty for none) and the version.
 */
public class UploadResultResponse extends PortalMessage {

    private long documentId;

    /**
     * This is never null, because the setter turns null into an empty string, so addFields can
     * always write it.
     */
    private String errorDescription = "";

    private int version;

    public UploadResultResponse(int status) {
        this(2054, status);
    }

    protected UploadResultResponse(int type, int status) {
        super(type, 1);
        setStatusValue(status);
    }

    public UploadResultResponse(int status, long documentId) {
        this(status);
        this.documentId = documentId;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription == null ? "" : errorDescription;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    protected void addFields() {
        // The wire order is documentId, errorDescription, version; when unset these are 0, empty
        // and 0.
        add(documentId).add(errorDescription).add(version);
    }
}

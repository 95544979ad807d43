package welroren.secsignersigg;

/**
 * Response 3001 of the binary portal protocol: the fields of {@link AuthSessionResponse}, then the
 * host and port of the SecSign ID mobile server and the request id.
 */
public class AuthSessionApiResponse extends AuthSessionResponse {

    private String hostPort;

    private String requestId;

    public AuthSessionApiResponse(int status) {
        super(3001, status);
    }

    public void setHostPort(String hostPort) {
        this.hostPort = hostPort;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    protected void addFields() {
        // The parent's fields go first, so hostPort and requestId follow the state on the wire.
        super.addFields();
        add(hostPort).add(requestId);
    }
}

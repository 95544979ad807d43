package welroren.secsignersigg;

/**
 * Request 2000 of the binary portal protocol: secSignId.
 */
public class AuthSessionRequest extends ValidateSecSignIdRequest {

    public AuthSessionRequest(int type, int version) {
        // Adds no fields of its own; it reads the secSignId the same way ValidateSecSignIdRequest
        // does.
        super(type, version);
    }
}

package welroren.secsignersigg;

/**
 * Response 2003 of the binary portal protocol: the status, the state of the authentication
 * session (1 pending, 2 denied, 3 accepted, 4 cancelled), the user's name and his encrypted private
 * key (empty for none).
 */
public class AuthSessionStateResponse extends PortalMessage {

    private int state;

    private String realUserName;

    private byte[] encryptedPrivateKey;

    public AuthSessionStateResponse(int status) {
        super(2003, 1);
        setStatusValue(status);
    }

    /**
     * Sets the session state written by addFields, not the message status from the constructor.
     */
    public void setStatus(int state) {
        this.state = state;
    }

    public void setRealUserName(String realUserName) {
        this.realUserName = realUserName;
    }

    public void setEncryptedPrivateKey(byte[] encryptedPrivateKey) {
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    @Override
    protected void addFields() {
        // A missing key is written as an empty byte array, so the field is always present on the
        // wire.
        add(state).add(realUserName).add(encryptedPrivateKey == null ? new byte[0] : encryptedPrivateKey);
    }
}

package welroren.secsignerext;

/**
 * The state of the signature verifier that its dialogs share.
 */
public interface DialogContext {

    /**
     * @return whether the verifier must be set up before a signature is verified.
     */
    boolean isInitVerifierRequired();

    /**
     * Turns signing on or off for the session; a failure surfaces as a JobException.
     */
    void setSigningEnabled(Session session, boolean enabled) throws JobException;
}

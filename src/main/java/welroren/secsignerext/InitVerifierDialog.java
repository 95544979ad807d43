package welroren.secsignerext;

/**
 * Sets the verifier up.
 */
public class InitVerifierDialog extends Dialog {
}

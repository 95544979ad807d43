package welroren.secsignerext;

/**
 * Shows whether the signatures of a document are valid.
 */
public class VerifySignatureDialog extends Dialog {
}

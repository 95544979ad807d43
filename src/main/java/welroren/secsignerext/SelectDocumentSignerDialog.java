package welroren.secsignerext;

/**
 * Shows a document and lets the user pick one of its signers.
 */
public class SelectDocumentSignerDialog extends Dialog {
}

package welroren.secsignerext;

/**
 * Shows whether a document is valid PDF/A.
 */
public class PdfaVerificationDialog extends Dialog {
}

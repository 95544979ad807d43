package welroren.secsignerext;

/**
 * Shows the evidence record of a signature.
 */
public class EvidenceDialog extends Dialog {
}

package welroren.secsignerext;

/**
 * Lets the user pick a signer.
 */
public class SelectSignerDialog extends Dialog {
}

package welroren.secsignerext;

/**
 * Lets the user pick a certificate.
 */
public class SelectCertDialog extends Dialog {
}

package welroren.secsignerext;

/**
 * Shows the revocation (OCSP) answer of a certificate.
 */
public class OcspDialog extends Dialog {
}

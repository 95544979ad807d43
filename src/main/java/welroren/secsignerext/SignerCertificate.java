package welroren.secsignerext;

/**
 * The certificate that a signature was made with.
 */
public class SignerCertificate {
}

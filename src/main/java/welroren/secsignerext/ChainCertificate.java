package welroren.secsignerext;

/**
 * A certificate of the chain of a signing certificate.
 */
public class ChainCertificate {
}

package welroren.secsignerext;

/**
 * Is told of the certificates of the cards that the sign units open.
 */
public interface CertificateListener {
}

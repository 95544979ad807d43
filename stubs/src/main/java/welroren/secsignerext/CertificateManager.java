package welroren.secsignerext;

/**
 * Stand-in for the server's certificate store of its card sign units (card-reader driver layer). The virtual card needs none of it.
 */
public interface CertificateManager {
}

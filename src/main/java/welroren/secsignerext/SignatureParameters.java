package welroren.secsignerext;

/**
 * The parameters of a signature, e.g. its format.
 */
public class SignatureParameters {
}

package welroren.secsignerext;

/**
 * The profile (format and policy) of a signature.
 */
public class SignatureProfile {
}

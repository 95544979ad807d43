package welroren.secsignerext;

/**
 * What a signature tells of its signer.
 */
public class SignerInfo {
}

package welroren.secsignerext;

/**
 * A reference of an XML signature to a part of the signed data.
 */
public class SignatureReference {
}

package welroren.secsignerext;

/**
 * What a made signature tells.
 */
public class SignatureInfo {
}

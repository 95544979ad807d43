package welroren.secsignerext;

/**
 * The configuration of a signing job given as one document.
 */
public class DxConfig {
}

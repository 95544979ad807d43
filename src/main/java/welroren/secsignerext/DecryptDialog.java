package welroren.secsignerext;

/**
 * Decrypts a document.
 */
public class DecryptDialog extends Dialog {
}

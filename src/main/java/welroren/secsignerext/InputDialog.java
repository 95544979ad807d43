package welroren.secsignerext;

/**
 * A dialog that asks the user for a line of text.
 */
public interface InputDialog {
}

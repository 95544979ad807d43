package welroren.secsignerext;

/**
 * A dialog that asks the user for a PIN.
 */
public interface PinDialog {
    /**
     * Presents the dialog; the entered PIN is then read with getInput().
     */
    void show();

    String getInput();
}

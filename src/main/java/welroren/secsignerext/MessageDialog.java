package welroren.secsignerext;

/**
 * A dialog that shows the user a message.
 */
public interface MessageDialog {
    /**
     * Shows the dialog for true and hides it for false.
     */
    void setVisible(boolean visible);
}

package welroren.secsignerext;

/**
 * Makes the dialogs of the signature verifier by id and knows which one is current.
 */
public abstract class DialogFactory {

    /**
     * The id of the current dialog.
     */
    protected String dialogId;

    /**
     * The text that the info dialog shows.
     */
    protected String infoText;

    /**
     * Each subclass decides which dialog an id gives.
     */
    public abstract Dialog createDialog(String id);

    public String getInfoText() {
        return infoText;
    }
}

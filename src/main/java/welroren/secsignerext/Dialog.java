package welroren.secsignerext;

/**
 * A dialog of the signature verifier: its title, text and options, the dialog that follows it and
 * the result code it ends with. The GUI shows it.
 */
public class Dialog {

    /**
     * Width and height are fixed at construction; 0 leaves that dimension to the GUI.
     */
    private final int width;
    private final int height;
    private DialogFactory factory;
    private DialogContext context;
    private String title;
    private DialogOptions options;
    private String text;
    private String nextDialogId;
    private int resultCode;
    /**
     * Dialogs start closeable, so a dialog that must not be closed by the user has to call
     * setCloseable(false).
     */
    private boolean closeable = true;

    public Dialog() {
        // Both 0, so the GUI picks the size.
        this(0, 0);
    }

    /**
     * @param width the width in characters, 0: as the GUI likes.
     * @param height the height in lines, 0: as the GUI likes.
     */
    public Dialog(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the dialog up once its factory and context are set.
     */
    public void init() {
    }

    public void setFactory(DialogFactory factory) {
        this.factory = factory;
    }

    public void setContext(DialogContext context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setOptions(DialogOptions options) {
        this.options = options;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the text; that of the init-verifier, drag-and-drop and select-document-signer dialogs
     * is the id of the dialog that follows.
     */
    public String getText() {
        return text;
    }

    public void setNextDialogId(String nextDialogId) {
        this.nextDialogId = nextDialogId;
    }

    public String getNextDialogId() {
        return nextDialogId;
    }

    /**
     * Stays 0 until a dialog sets it.
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }
}

package welroren.secsignerext;

/**
 * Shows an information text.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(int width, int height) {
        // The size is passed to Dialog unchanged.
        super(width, height);
    }
}

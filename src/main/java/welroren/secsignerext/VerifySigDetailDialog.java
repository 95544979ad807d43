package welroren.secsignerext;

/**
 * Shows the details of a signature.
 */
public class VerifySigDetailDialog extends Dialog {

    /**
     * The size goes to Dialog unchanged; this class adds nothing more.
     */
    public VerifySigDetailDialog(int width, int height) {
        super(width, height);
    }
}

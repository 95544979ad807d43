package welroren.secsignerext;

import java.awt.Dialog;
import java.awt.Label;
import java.awt.Window;

/**
 * A window that shows how far the opening of the smart cards got.
 */
public class ProgressDialog extends Dialog implements ProgressListener {

    private static final long serialVersionUID = 1L;

    private final Label status = new Label();

    public ProgressDialog(Window parent) {
        super(parent);
        add(status);
        setSize(400, 80);
        // Shown as soon as it is built, so callers need not call setVisible.
        setVisible(true);
    }

    /**
     * The code is not shown; only the text reaches the label.
     */
    @Override
    public void setStatus(int code, String text) {
        status.setText(text);
    }

    @Override
    public void setProgress(int step) {
        // The step number becomes the title, so step 3 shows "3".
        setTitle(String.valueOf(step));
    }
}

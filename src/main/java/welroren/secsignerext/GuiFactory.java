/*
 * Declares three factory methods, for the PIN, input and message dialogs, each taking the parent
 * window; an implementation decides which dialog classes it returns.
 */
package welroren.secsignerext;

import java.awt.Window;

/**
 * Makes the dialogs of the signing client.
 */
public interface GuiFactory {

    PinDialog createPinDialog(Window parent, Certificate certificate, Integer minPinLength, Integer maxPinLength,
            String title, boolean secureEntry, boolean canPinHandling, boolean requireOnLosingFocus);

    InputDialog createInputDialog(Window parent, String title, String label);

    MessageDialog createMessageDialog(Window parent, String message);
}

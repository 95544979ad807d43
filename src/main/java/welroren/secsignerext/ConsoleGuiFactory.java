package welroren.secsignerext;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The dialogs of the signing client without a window: the PIN is the setting {@code signer.pin}
 * when it is set, else it is read from the console (or standard input), as is the card access
 * number (CAN) of a contactless card always; messages go to the log.
 */
public class ConsoleGuiFactory implements GuiFactory {

    /**
     * The one reader of standard input of the process: a reader per dialog would swallow the input
     * of the next one.
     */
    private static BufferedReader stdin;

    private final Properties settings;

    public ConsoleGuiFactory(Properties settings) {
        this.settings = settings;
    }

    @Override
    public PinDialog createPinDialog(Window parent, Certificate certificate, Integer minPinLength,
            Integer maxPinLength, String title, boolean secureEntry, boolean canPinHandling,
            boolean requireOnLosingFocus) {
        return new PinDialog() {
            private String input;

            @Override
            public void show() {
                // For the one title compared here, signer.pin is ignored and the input is always
                // read.
                input = Messages.getString(10280113).equals(title) ? null : settings.getProperty("signer.pin");
                // When the setting supplies a PIN, no prompt is shown.
                if (input != null) return;
                Console console = System.console();
                if (console != null) {
                    // readPassword does not echo the input; it returns null at end of stream,
                    // which leaves the input null.
                    char[] pin = console.readPassword("%s: ", title);
                    input = pin == null ? null : new String(pin);
                } else {
                    // Without a console the prompt goes to standard error, and the typed PIN is
                    // echoed.
                    System.err.print(title + ": ");
                    try {
                        // readLine gives null at end of input; on an IOException the input also
                        // stays null.
                        input = stdin().readLine();
                    } catch (IOException e) {
                        Log.error(e, "Cannot read the PIN");
                    }
                }
            }

            @Override
            public String getInput() {
                return input;
            }
        };
    }

    /**
     * This is synchronized so that concurrent dialogs cannot create two readers over System.in.
     */
    private static synchronized BufferedReader stdin() {
        if (stdin == null) stdin = new BufferedReader(new InputStreamReader(System.in));
        return stdin;
    }

    @Override
    public InputDialog createInputDialog(Window parent, String title, String label) {
        // No method is overridden, so this dialog has only the interface's defaults.
        return new InputDialog() {
        };
    }

    @Override
    public MessageDialog createMessageDialog(Window parent, String message) {
        return visible -> {
            // Only showing a message logs it; hiding it does nothing.
            if (visible) Log.warn(message);
        };
    }
}
